/*
 * Keeps three parallel arrays of key, value and start time. Entries are appended in put order, and
 * a key may have several entries. put adds a value only when the value in effect at that time
 * differs, and it replaces any entry with the same key and time. prune drops superseded entries
 * that fall outside the given time ranges. The binary form is version 2: a short count, then each
 * entry's key, value and time. Version 1 input has no times, and they read as 0.
 */
package app.metadata;

import tree.TimeRangeFilter;

import wire.Value2;

import sys.ArrayUtils;

import app.codec2.Formats;
import app.codec2.Serializer;

import java.nio.ByteBuffer;

/**
 * Stores values per key, each together with the time from which it applies.
 * Holds at most 32767 entries.
 * 
 */
public class VersionMap implements Cloneable {

    private static final boolean assertionsDisabled = !VersionMap.class
		    .desiredAssertionStatus();

    private String[] keys;
    private Value2[] values;
    private long[] times;

    @Override
    public Object clone() {
	return this.copy();
    }

    public VersionMap() {
	keys = new String[0];
	values = new Value2[0];
	times = new long[0];
    }

    private VersionMap(ByteBuffer in) {
	byte version = in.get();
	assert (version == 1) || (version == 2) : version;
	short n = in.getShort();
	keys = new String[n];
	values = new Value2[n];
	times = new long[n];

	for (int i = 0; i < n; i++) {
	    // Keys are interned, so equal keys read from different buffers share one String.
	    keys[i] =  Serializer.readString(in).intern();
	    values[i] = Value2.readFrom(in);
	    if (version == 2) {
		times[i] = in.getLong();
	    } else {
		times[i] = 0;
	    }
	}
    }

    /**
     * Scans every entry and keeps the last match in array order whose time is at or before the
     * given time. Returns null when no entry matches.
     */
    private Value2 find(String key, long before) {
	Value2 ret = null;
	for (int i = 0; i < keys.length; i++) {
	    if (keys[i].equals(key) && times[i] <= before) {
		ret = values[i];
	    }
	}
	return ret;
    }

    /**
     * Registers the value for the respective key at the given time.
     * 
     */
    public final void put(String key, Value2 v, long at) {
	assert (at > 0);
	if (v == null) {
	    v = Value2.NULL;
	}

	// Worked example: with (a, x, 5) stored, put(a, x, 7) returns at once. put(a, y, 5) removes
	// index 0, loops, finds nothing in effect, and appends (a, y, 5). The loop re-checks after
	// each removal.
	while (true) {
	    if (v.equals(find(key, at))) {
		return;
	    }

	    int idx = indexOf(key, at);
	    if (idx < 0) {
		break;
	    }
	    // already exists, replace
	    this.removeAt(idx);
	}
	keys = ArrayUtils.appendElement(keys, key, new String[keys.length + 1]);
	values = ArrayUtils
			.appendElement(values, v, new Value2[values.length + 1]);
	times = ArrayUtils.appendLong(times, at);
	// writeTo stores the count as a short, which is what caps the map at 32767 entries.
	assert (keys.length <32768);
    }

    /**
     * Removes entries that are superseded by a later entry of the same key
     * and whose validity period is not covered by validTimeRanges.
     * 
     */
    public final void prune(long[] validTimeRanges) {
	if (validTimeRanges == null) {
	    return;
	}
	for (int i = 0; i < this.keys.length; i++) {
	    String key = keys[i];
	    long from = times[i];

	    // before becomes the nearest later time for the same key. It stays Long.MAX_VALUE for that
	    // key's latest entry, which is therefore always kept.
	    long before = Long.MAX_VALUE;
	    for (int j = 0; j < keys.length; j++) {
		if (keys[j].equals(key) && times[j] > from && times[j] < before) {
		    before = times[j];
		}
	    }
	    if (before != Long.MAX_VALUE &&
		    !TimeRangeFilter.inRange(times[i], before, validTimeRanges)) {
		removeAt(i);
		// Steps back so that the entry shifted into slot i is also checked.
		i--;
	    }
	}
    }

    private int indexOf(String key, long at) {
	for (int i = 0; i < keys.length; i++) {
	    if (keys[i].equals(key) && times[i] == at) {
		return i;
	    }
	}
	return -1;
    }

    private void removeAt(int index) {
	keys = ArrayUtils.removeStringAt(keys, index);
	values = ArrayUtils.removeAt(values, index, new Value2[values.length - 1]);
	times = ArrayUtils.removeLongAt(times, index);

	assert (!assertionsDisabled
		|| (keys.length == values.length && keys.length == times.length));
    }

    public final VersionMap copy() {
	VersionMap v;
	try {
	    v = (VersionMap) super.clone();
	} catch (CloneNotSupportedException e) {
	    throw new RuntimeException(e);
	}
	return v;
    }

    public final void writeTo(ByteBuffer out) {
	out.put((byte) 2);
	out.putShort((short) keys.length);

	for (int i = 0; i < keys.length; i++) {
	    Serializer.writeString(keys[i], out);
	    values[i].writeTo(out);
	    out.putLong(times[i]);
	}
    }

    public static VersionMap read(ByteBuffer in) {
	return new VersionMap(in);
    }

    @Override
    public String toString() {
	String res = keys.length + " entries:\n";
	for (int i = 0; i < keys.length; i++) {
	    res += keys[i] + "\t" + values[i] + "\t"
		    + Formats.formatRelativeDate(times[i]) + ", ";
	}
	return res;
    }

}
