package keystore;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.IFileIO;

import app.access.KeyPair;
import app.device3.Device2;
import app.error.FlaggedException;
import app.error.NotLoggedInException;
import app.io.OwnerElementKey;
import app.io.RemoteNode;
import app.io.RoofFile;
import app.io.RoofFolder;
import app.io.RoofItem;
import app.io.ShareFolder;
import app.io.ShareRootFolder;
import app.item.BaseItem;
import app.node.ClientContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import protocol.BaseRuntimeException;

import torrent.AbstractTorrentHandle;
import torrent.ItemKey;
import torrent.Torrent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceItemStore implements ItemStore {
	private static final Logger LOG = LoggerFactory.getLogger(DeviceItemStore.class);

	private final Object lock = new Object();

	private ClientContext keyProvider;

	private final ResultCache resultCache;

	private final KeyIndex keyIndex;

	/**
	 * Writes happen only under lock, so a concurrency level of 1 is enough. Reads in getDevice do
	 * not take the lock.
	 */
	private final Map<DeviceId, Device2> devices = new ConcurrentHashMap<DeviceId, Device2>(16, 0.75f, 1);

	public DeviceItemStore() {
		this.resultCache = new MemoryResultCache();
		this.keyIndex = new KeyIndex();
	}

	@Override
	public final Torrent lookupBytes(final byte[] itemId) {
		final ItemKey key = ItemKeyParser.parse(itemId);
		return lookup(key);
	}

	@Override
	public final Torrent lookup(ItemKey key)
	{
		switch(key.getKeyType()) {
		
		case 0:
			OwnerElementKey ownerKey = (OwnerElementKey)key;
			try {
				// Type 0 keys are resolved through the key provider, not through the registered
				// devices.
				Torrent result = RemoteNode.wrapNode((BaseItem)getKeyProvider().getNode(new KeyPair(ownerKey.getOwner(), ownerKey.getElement())));
				return result;
			} catch(FlaggedException e) {
				// Covers a missing login, among other flagged failures, and turns it into null
				// rather than an error.
				return null;
			}
		
		case 2:
			RoofItemKey itemKey = (RoofItemKey) key;
			DeviceId id = itemKey.getDevice();

			Device2 device = getDevice(id);
			if(device == null) {
				return null;
			}

			// A device's own key resolves to the device object itself.
			if(device.getDeviceKey().equals(key)) {
				return device;
			}

			// Resolves items belonging to a share root
			ShareRootFolder result = device.getShareByName(itemKey.getPath());

			if(result == null)
				return null;

			// Passes null attributes so that getOrCreate loads them through the share's file IO.
			return getOrCreate(itemKey, result.getKey(), null, result.getFileIO());
		
		default:
			throw new BaseRuntimeException("Unknown key type: " + key.getKeyType());
		}
	}

	/**
	 * Given an item store key, the key of its parent and the file attributes of
	 * the item, create or re-reference the respective item.
	 *
	 * If "attributes" is null, the attributes of the item are loaded through
	 * "fileIO".
	 *
	 * @param parentKey
	 *            the key of the parent item
	 * @param attributes
	 *            the file attributes of the item
	 * @param fileIo
	 *            the file IO for refetching the item attributes
	 * @param key
	 *            the key of the item
	 * @return a item wrapper or null if no item can be returned
	 */
	@Override
	public final Torrent getOrCreate(RoofItemKey key, final RoofItemKey parentKey, final FileAttributes attributes,
			final IFileIO fileIo) {
		DeviceId id = key.getDevice();

		// Type 20 (device) keys come only from the registered devices and are never cached.
		if (key.getType() == 20) {
			// Devices are resolved from the registered devices
			Device2 result = getDevice(id);
			return result;
		}

		// Try to resolve item in cache
		AbstractTorrentHandle result = (RoofItem) resultCache.get(id, key);
		if (result != null) {

			// A cached hit takes the given attributes when they are present. Otherwise it
			// refreshes only if the item allows it.
			if (attributes != null) {
				((RoofItem) result).setAttributes(attributes);
			} 
			else if (((RoofItem) result).isRefreshable()) {
				((RoofItem) result).refreshAttributes();
			}

		} else if (fileIo == null || parentKey == null) {
			// Item cannot be created without file IO and parent
			result = null;

		} else {
			// Resolve item
			if (key.getType() == 18) {

				result = new RoofFile(fileIo, attributes, key, parentKey, this);

			} else if (key.getType() == 15) {

				result = new RoofFolder(fileIo, attributes, key, parentKey, this);

			} else if (key.getType() == 38) {

				result = new ShareFolder(fileIo, attributes, key, parentKey, this);

			} else if (key.getType() == 44) {

				// Share roots are created without a parent key.
				result = new ShareRootFolder(fileIo, attributes, key, this);

			} else {

				// Throws before caching, so an unknown type never enters the cache.
				throw new BaseRuntimeException("Unknown element type: " + key.getType());

			}

			if (attributes == null) {
				((RoofItem) result).refreshAttributes();
			}

			// Later lookups of the same key on this device get this instance back for as long as
			// the cache keeps it.
			resultCache.put(id, key, result);
		}

		return result;
	}

	@Override
	public final List<Device2> listDevices() {
		return new ArrayList<Device2>(devices.values());
	}

	@Override
	public final Device2 getDevice(DeviceId device) {
		return devices.get(device);
	}

	@Override
	public final void setDevices(Map<DeviceId, Device2> devices) {
		// clear and putAll run under the lock so concurrent setDevices calls cannot interleave.
		// Unlocked readers may still see the map between the two steps.
		synchronized(lock) {
			this.devices.clear();
			this.devices.putAll(devices);
		}
	}

	@Override
	public final void clear() {
		synchronized (lock) {
			devices.clear();
		}
		// The result cache is cleared outside the lock and has its own synchronization.
		resultCache.clear();
	}

	@Override
	public final Object getLock() {
		return lock;
	}

	/**
	 * An explicitly set provider takes precedence. Otherwise the current root is used, and
	 * NotLoggedInException becomes FlaggedException so lookup can return null.
	 */
	private ClientContext getKeyProvider() throws FlaggedException {
		if(keyProvider != null) {
			return keyProvider;
		}
		try {
			return ClientContext.getCurrentRoot();
		} catch (NotLoggedInException e) {
			throw new FlaggedException(e);
		}
	}

	public final void setKeyProvider(ClientContext keyProvider) {
		this.keyProvider = keyProvider;
	}

}
