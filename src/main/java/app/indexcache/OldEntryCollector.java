/*
 * Collects the keys whose offset lies strictly below endOfBlock so they can be removed afterwards;
 * with endOfBlock 1000, offset 999 is collected and offset 1000 is kept.
 */
package app.indexcache;

import app.util.IntCollector;
import app.visitors.LongEntryVisitor;

final class OldEntryCollector implements LongEntryVisitor {
	private final long endOfBlock;
	private final IntCollector c;

	OldEntryCollector(long endOfBlock, IntCollector c) {
		this.endOfBlock = endOfBlock;
		this.c = c;
	}

	@Override
	public final boolean visit(int key, long value) {
		if(value < endOfBlock)
			c.add(key);
		return true;
	}
}
