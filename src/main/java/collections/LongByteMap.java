package collections;

import functions.LongVisitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Byte values by long key; a missing key reads as 0.
 */
public final class LongByteMap {
	private final Map<Long, Byte> values;

	public LongByteMap() {
		values = new HashMap<Long, Byte>();
	}

	public LongByteMap(int capacity) {
		values = new HashMap<Long, Byte>(Math.max(16, capacity * 4 / 3 + 1));
	}

	public LongByteMap(LongByteMap other) {
		values = new HashMap<Long, Byte>(other.values);
	}

	public void put(long key, byte value) {
		values.put(key, value);
	}

	public byte get(long key) {
		Byte value = values.get(key);
		return value == null ? 0 : value;
	}

	/** Adds delta to the key's value (0 when missing). */
	public void adjustValue(long key, byte delta) {
		values.put(key, (byte) (get(key) + delta));
	}

	public void remove(long key) {
		values.remove(key);
	}

	public int size() {
		return values.size();
	}

	/** Hands each key to the visitor until it returns false. */
	public void forEachKey(LongVisitor visitor) {
		for (long key : values.keySet()) {
			if (!visitor.visit(key)) {
				return;
			}
		}
	}
}
