package keystore;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.IFileIO;

import app.device3.Device2;

import torrent.ItemKey;
import torrent.Torrent;

import java.util.List;
import java.util.Map;

public interface ItemStore {

	/**
	 * Resolve the item for the given serialized key.
	 */
	public Torrent lookupBytes(byte[] itemId);

	/**
	 * Resolve the item for the given key or return null.
	 */
	public Torrent lookup(ItemKey key);

	/**
	 * Get or create the item for the given key or return null if it cannot be resolved.
	 */
	public Torrent getOrCreate(RoofItemKey key, RoofItemKey parentKey, FileAttributes attr, IFileIO fileIo);

	/**
	 * List the registered devices
	 */
	public List<Device2> listDevices();

	/**
	 * Return the registered device with the given id or null if no such device exists
	 */
	public Device2 getDevice(DeviceId device);

	/**
	 * Set the complete set of devices. All old devices are removed.
	 */
	public void setDevices(Map<DeviceId, Device2> devices);

	/**
	 * Remove all devices and forget all previously resolved items.
	 */
	public void clear();

	/**
	 * Returns the monitor that implementations hold while replacing or clearing devices.
	 * Synchronizing on it keeps callers from overlapping setDevices or clear.
	 */
	public Object getLock();

}
