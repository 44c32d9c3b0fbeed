package keystore;

import com.lanladex.device.DeviceId;

import app.access.CodeSets;
import app.codec2.ValueUtils;
import app.codec2.Serializer;

import sys.ArrayUtils;

import torrent.ItemKey;

import java.nio.ByteBuffer;

/**
 * Equality and hashing use all four fields: type, device, path and extra.
 */
public class RoofItemKey implements ItemKey {

	public static RoofItemKey ofDevice(DeviceId device) {
		// Type 20 marks a device key, which DeviceItemStore resolves from its registered devices.
		return new RoofItemKey(device, null, null, (byte) 20);
	}

	public static RoofItemKey ofPath(DeviceId device, String path) {
		// Type 44 marks a share root folder.
		return new RoofItemKey(device, path, null, (byte) 44);
	}

	public static RoofItemKey withExtra(RoofItemKey rik, String extra, byte type) {
		return new RoofItemKey(rik.device, rik.path, extra, type);
	}

	private RoofItemKey(DeviceId device, String path, String extra, byte type) {
		this.device = device;
		this.path = path;
		this.extra = extra;
		this.type = type;
	}

	/**
	 * Expects the buffer positioned after the key-type byte, which ItemKeyParser has already read.
	 * The version is checked only when assertions are enabled.
	 */
	public RoofItemKey(ByteBuffer buf) {
		// get version
		byte version = buf.get();
		assert (version == 3) : "Unknown version: + version";

		//read device id
		device = DeviceId.readFromBuffer(buf);

		// read path
		path = Serializer.readString(buf);

		// read extra data
		extra = Serializer.readString(buf);

		// read type
		type = buf.get();
	}

	@Override
	public final byte getType() {
		return type;
	}

	public final DeviceId getDevice() {
		return device;
	}

	public final String getPath() {
		return path;
	}

	public final String getExtra() {
		return extra;
	}

	@Override
	public final boolean isSupported() {
		return ArrayUtils.containsByte(CodeSets.supportedItemTypes, type);
	}

	@Override
	public final byte[] toBytes() {

		// 27 = 1 key-type byte + 1 version byte + the device id, so the device id takes 25 bytes.
		ByteBuffer buf = ByteBuffer.allocate(
				27 +	// key type, version and device id
				Serializer.getSerializedLength(path) +
				Serializer.getSerializedLength(extra) +
				1		// type
				);

		// write key type
		buf.put((byte) 2);
		
		// write version code
		buf.put((byte) 3);

		//write device id to buffer
		device.toBytes(buf);

		// write path to buffer
		Serializer.writeString(path, buf);

		// write extra to buffer
		Serializer.writeString(extra, buf);

		// write type
		buf.put(type);

		// Returns the backing array, whose length equals the size allocated above.
		return buf.array();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		result = prime * result + type;
		result = prime * result + ((device == null) ? 0 : device.hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + ((extra == null) ? 0 : extra.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof RoofItemKey))
			return false;
		RoofItemKey other = (RoofItemKey) obj;
		return type == other.type && ValueUtils.equal(device, other.device) && ValueUtils.equal(path, other.path) && ValueUtils.equal(extra, other.extra);
	}

	@Override
	public String toString() {
		// The path is not part of this text, so keys that differ only by path print the same.
		return "RoofItemKey[id=" + device.toHexString() + "@" + extra + "@" + type + "]";
	}

	// The id of the device on which this item can be accessed
	private final DeviceId device;

	// The path of the item
	private final String path;

	// Extra identifying information in addition to the device id and path
	private final String extra;

	// The type of the element
	private final byte type;

	@Override
	public final byte getKeyType() {
		// Always 2, matching the first byte written by serialize and case 2 in ItemKeyParser.
		return 2;
	}

}
