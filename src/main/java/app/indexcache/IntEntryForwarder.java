/*
 * Adapts a long-valued visitor to a small map's int entries by widening each value, and passes the
 * visitor's continue result back unchanged.
 */
package app.indexcache;

import app.visitors.IntEntryVisitor;
import app.visitors.LongEntryVisitor;

final class IntEntryForwarder implements IntEntryVisitor {
	private final LongEntryVisitor v;

	IntEntryForwarder(LongEntryVisitor v) {
		this.v = v;
	}

	@Override
	public boolean visit(int key, int value) {
		return v.visit(key, value);
	}
}
