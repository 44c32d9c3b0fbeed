/*
 * Caches resolved items in memory, per device: each device id maps to its own weak-value cache.
 * Every method is synchronized on the instance, which guards the plain outer HashMap.
 */
package keystore;

import com.lanladex.device.DeviceId;

import app.cache.WeakValueCache;

import torrent.ItemKey;
import torrent.Torrent;

import java.util.HashMap;
import java.util.Map;

/**
 * ResultCache implementation with items being cached in the Java heap
 */
public final class MemoryResultCache implements ResultCache {
	
	private final Map<DeviceId, WeakValueCache<ItemKey, Torrent>> resultsByDevice;
	
	public MemoryResultCache() {
		resultsByDevice = new HashMap<DeviceId, WeakValueCache<ItemKey, Torrent>>();
	}
	
	@Override
	public final synchronized Torrent get(DeviceId nodeId, ItemKey key) {
		// An unknown device yields null without creating a cache for it.
		return resultsByDevice.containsKey(nodeId) ? resultsByDevice.get(nodeId).get(key) : null;
	}
	
	@Override
	public final synchronized void clear() {
		resultsByDevice.clear();
	}
	
	@Override
	public final synchronized void put(DeviceId nodeId, ItemKey key, Torrent result) {
		// The first put for a device creates its cache with size 500; later puts drop the old
		// entry first.
		if(!resultsByDevice.containsKey(nodeId)) {
			
			// max 500 items per device
			resultsByDevice.put(nodeId, new WeakValueCache<ItemKey, Torrent>(500)); 
			
		} else {
			
			// remove old entry
			resultsByDevice.get(nodeId).remove(key); 
		
		}
		resultsByDevice.get(nodeId).put(key, result);
	}

}
