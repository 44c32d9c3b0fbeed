package keystore;

import com.lanladex.device.DeviceId;

import torrent.PieceState;
import torrent.Torrent;

/**
 * Wrapper for storing and retrieving cached resolution results
 */
public interface ResultCache {
	
	/**
	 * Retrieve cached item
	 */
	Torrent get(DeviceId nodeId, PieceState key);
	
	/**
	 * Store item (may override existent entry)
	 */
	void put(DeviceId nodeId, PieceState key, Torrent result);
	
	/**
	 * Remove all cached entries
	 */
	void clear();

}
