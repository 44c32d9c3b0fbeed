/*
 * Counts how often each element key has been favorited, mapping the key's long sort code to a byte
 * count. addFavorite and removeFavorite move a count up or down, and writeTo and read persist only
 * the set of keys, in a layout that starts with a version byte, through FavoriteKeyWriter.
 */
package app.entity2;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.fault.FacadeBaseException;
import collections.LongByteMap;
import java.nio.ByteBuffer;

public class FavoriteCounter implements Cloneable {

	private final LongByteMap counts;

	@Override
	public Object clone() {
		return copy();
	}

	public FavoriteCounter() {
		this.counts = new LongByteMap();
	}

	/**
	 * Reads what writeTo produces: version byte 1, a size, then that many eight-byte keys.
	 */
	private FavoriteCounter(ByteBuffer buffer) {
		byte version = buffer.get();
		assert version == 1;
		int length = Serializer.readSize(buffer);
		this.counts = new LongByteMap(length);
		// only the keys are stored, each one is restored with a count of 1
		for (int i = 0; i < length; i++) {
			long key = buffer.getLong();
			counts.put(key, (byte) 1);
		}
	}

	private FavoriteCounter(LongByteMap counts2) {
		this.counts = counts2;
	}

	public final boolean addFavorite(ElementKey key) throws FacadeBaseException {
		boolean added = true;
		long keycode = key.toSortKey();
		byte has = counts.get(keycode);
		if (has > 0) {
			// A stored count of 100 rejects any further add, so counts run from 1 to 100 and fit
			// in a byte.
			if (has > 99)
				throw new FacadeBaseException("Cannot favorite the same item more than 100 times");
			counts.adjustValue(keycode, (byte) 1);
			added = false;
		} else
			counts.put(keycode, (byte) 1);
		return added;
	}

	public final boolean removeFavorite(ElementKey key) {
		boolean removed = true;
		long keycode = key.toSortKey();
		// A count of 1 drops the key and returns true; any other value is lowered by one and
		// returns false.
		if (counts.get(keycode) == 1)
			counts.remove(keycode);
		else {
			counts.adjustValue(keycode, (byte) -1);
			removed = false;
		}
		return removed;
	}

	public final boolean contains(ElementKey key) {
		return counts.get(key.toSortKey()) > 0;
	}

	/**
	 * Counts above 1 are not written, so a key favorited three times reads back with a count of 1.
	 */
	public final void writeTo(final ByteBuffer out) {
		out.put((byte) 1);
		Serializer.writeSize(counts.size(), out);
		counts.forEachKey(new FavoriteKeyWriter(this, out));
	}

	public static FavoriteCounter read(ByteBuffer data) {
		return new FavoriteCounter(data);
	}

	public final FavoriteCounter copy() {
		return new FavoriteCounter(new LongByteMap(counts));
	}

}
