/*
 * Keeps one owner's per-element stamps, keyed by each element's sort key, together with a max
 * stamp that only rises. It converts them to and from a versioned byte layout: version byte, owner
 * key, max stamp, entry count, then 12 bytes per entry.
 */
package app.stamp;

import app.access.ElementKey;
import maps.LongIntMap;

import java.nio.ByteBuffer;

/**
 * Holds the element stamps of one owner, together with the owner's highest stamp.
 */
public class OwnerStamps {

	private ElementKey owner;
	private LongIntMap stamps;
	private int maxStamp;

	public OwnerStamps(ElementKey owner) {
		this.owner = owner;
		stamps = new LongIntMap(10);
	}
	
	
	/**
	 * Reads the fields in the order writeTo writes them, starting at the version byte.
	 */
	private OwnerStamps(ByteBuffer b) {
		byte version = b.get();
		assert (version == 1);
		owner = ElementKey.read(b);
		maxStamp = b.getInt();
		int len = b.getInt();
		LongIntMap m = new LongIntMap(len);
		for (int i = 0; i < len; i++) m.put(b.getLong(), b.getInt());
		stamps = m;
	}

	public final synchronized int getStamp(ElementKey e) {
		long n = e.toSortKey();
		return stamps.get(n);
	}
	
	/**
	 * Returns the previous value that put gives back; merge compares it with the new stamp to
	 * detect changes and inversions.
	 */
	public final synchronized int setStamp(ElementKey key, int stamp) {
		long sortKey = key.toSortKey();
		return stamps.put(sortKey, stamp);
	}

	public final int getMaxStamp() {
		return maxStamp;
	}

	/**
	 * Equal or lower stamps are ignored: with max 5, raising to 3 returns false, and raising to 7
	 * stores 7 and returns true.
	 */
	public final synchronized boolean raiseMaxStamp(int stamp) {
		if (maxStamp >= stamp) return false;
		maxStamp = stamp;
		return true;
	}
	

	public final byte[] toBytes() {
		// The 18 fixed bytes must match what writeTo emits before the entries, and the assert
		// checks that the buffer is filled exactly.
		int len = 18 + 12 * stamps.size();
		ByteBuffer b = ByteBuffer.allocate(len);
		writeTo(b);
		assert (!b.hasRemaining());
		return b.array();
	}

	private synchronized void writeTo(ByteBuffer b) {
		b.put((byte) 1);			// version
		owner.write(b);
		b.putInt(maxStamp);
		b.putInt(stamps.size());
		stamps.forEach(new EntryWriter(this, b));
	}

	public static OwnerStamps fromBytes(ByteBuffer b) {
		return new OwnerStamps(b);
	}
}
