/*
 * Holds an unordered list of byte ranges built from RangeData. It answers which range covers an
 * offset, how far away the next range is, and the total and furthest extent of the ranges.
 */
package ranges;

import java.util.ArrayList;

public final class ByteRangeList implements Cloneable {
	private final ArrayList<ByteRange> ranges;
	
	public ByteRangeList(RangeData... rangeData) {
		ranges = new ArrayList<ByteRange>(rangeData.length);
		for(RangeData rd: rangeData)
			ranges.add(rd.toRange());
	}
	
	/**
	 * With one range [10,20), fill(0,30) adds the data-less gap [0,10), skips the 10 covered
	 * bytes, then adds [20,30); ByteRange.read returns zeros for such gap ranges.
	 */
	public final ByteRangeList fill(long from, long until) {
		long xfrom = from;
		while (xfrom < until) {
			long offset = 0;
			for (ByteRange r: ranges) {
				long coverage = r.coverageFrom(xfrom);
				if (coverage > 0) {
					offset = coverage;
					break;
				}
			}
			if (offset > 0) {
				xfrom += offset;
			} else {
				// Get min distance to next range
				long avail = Math.min(until - xfrom, distanceTo(xfrom));
				ranges.add(new ByteRange(xfrom, xfrom+avail));
				xfrom += avail;
			}
		}
		return this;
	}
	
	public final long distanceTo(long offset) {
		long result = Long.MAX_VALUE;
		for(ByteRange r: ranges)
			result = Math.min(result, r.distanceTo(offset));
		// Stays Long.MAX_VALUE when no range starts after offset or contains it.
		return result;
	}
	
	/**
	 * Get the range that contains offset, if any.
	 * @param offset Offset to retrieve from.
	 * @return the range, or null
	 */
	public final ByteRange rangeAt(long offset) {
		for(int i=0; i < ranges.size(); i++) {
			ByteRange range = ranges.get(i);
			// Coverage is positive only when start <= offset < end, so the first such range in
			// list order wins.
			if (range.coverageFrom(offset) > 0)
				return range;
		}
		return null;
	}

	public final long totalSize() {
		long size=0;
		for(ByteRange r: ranges)
			size += r.length();
		return size;
	}

	public final long maxEnd() {
		long res = 0;
		for(ByteRange r: ranges)
			if (r.getEnd() > res)
				res = r.getEnd();
		return res;
	}
}
