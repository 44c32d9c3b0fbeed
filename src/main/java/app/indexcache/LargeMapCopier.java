/*
 * Copies each small-map entry into the new LargeIntMap during IndexMap's promotion, widening the
 * value, and never stops iteration early.
 */
package app.indexcache;

import app.collections.LargeIntMap;
import app.visitors.IntEntryVisitor;

final class LargeMapCopier implements IntEntryVisitor {
	@Override
	public final boolean visit(int key, int value) {
		map.put(key, value);
		return true;
	}
	private final LargeIntMap map;

	LargeMapCopier(LargeIntMap newMap) {
		this.map = newMap;
	}
}
