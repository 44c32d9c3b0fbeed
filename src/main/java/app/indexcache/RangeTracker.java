/*
 * Visits index entries, keeping the largest offset in counter[0] and the smallest in min[0]. It
 * appends "key at offset, " to error[0] for an entry with the given hash or one at the given
 * position.
 */
package app.indexcache;

import app.visitors.LongEntryVisitor;

public final class RangeTracker implements LongEntryVisitor {
	private final long[] counter;
	private final int hash;
	private final String[] error;
	private final long pos;
	private final long[] min;
	public RangeTracker(IndexFile indexFile, long[] counter, long[] min, int hash, String[] error, long pos){
		this.counter = counter;
		this.min = min;
		this.hash = hash;
		this.error = error;
		this.pos = pos;
	}
	@Override
	public final boolean visit(int key, long value) {
		counter[0] = Math.max(value, counter[0]);
		// min[0] only ever decreases, so its starting value caps the result.
		min[0] = Math.min(value, min[0]);
		if(key == hash)
			error[0] = error[0]+key+" at "+value+", ";
		else if(value == pos)
			error[0] = error[0]+key+" at "+value+", ";
		return true;
	}
}
