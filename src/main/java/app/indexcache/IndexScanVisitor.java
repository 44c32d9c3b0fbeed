package app.indexcache;

import app.visitors.LongEntryVisitor;

/**
 * Scans an index map for a diagnostic: the smallest and largest offset it holds, and the entries
 * that have the searched key hash or point at the searched offset.
 */
public final class IndexScanVisitor implements LongEntryVisitor {

	private final IndexFile file;
	private final long[] max;
	private final long[] min;
	private final int keyHash;
	private final String[] found;
	private final long pos;

	public IndexScanVisitor(IndexFile file, long[] max, long[] min, int keyHash, String[] found, long pos) {
		this.file = file;
		this.max = max;
		this.min = min;
		this.keyHash = keyHash;
		this.found = found;
		this.pos = pos;
	}

	@Override
	public boolean visit(int key, long value) {
		max[0] = Math.max(max[0], value);
		min[0] = Math.min(min[0], value);
		if (key == keyHash || value == pos) {
			found[0] += key + "->" + value + " ";
		}
		return true;
	}

	@Override
	public String toString() {
		return "IndexScanVisitor " + file + " for " + keyHash + " at " + pos;
	}
}
