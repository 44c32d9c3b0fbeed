package keystore;

import com.lanladex.device.DeviceId;

import torrent.ItemKey;
import torrent.Torrent;

/**
 * Wrapper for storing and retrieving cached resolution results
 */
public interface ResultCache {
	
	/**
	 * Retrieve cached item
	 */
	Torrent get(DeviceId nodeId, ItemKey key);
	
	/**
	 * Store item (may override existent entry)
	 */
	void put(DeviceId nodeId, ItemKey key, Torrent result);
	
	/**
	 * Remove all cached entries
	 */
	void clear();

}
