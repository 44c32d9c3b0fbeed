/*
 * FastVisitor.finish uses this to move every DataRecord left in the cache onto the visitor's
 * unvisited list. Each record is logged at debug level, and iteration always continues.
 */
package app.indexcache;

import app.record.DataRecord;
import app.visitors.ObjectVisitor;

final class UnvisitedCollector implements ObjectVisitor {
	private final FastVisitor visitor;

	UnvisitedCollector(FastVisitor visitor) {
		this.visitor = visitor;
	}

	@Override
	public final boolean visit(Object object) {
		DataRecord notVisited = (DataRecord) object;
		FastVisitor.LOG.debug("Found unvisited entry "+notVisited);
		visitor.unvisited.add(notVisited);
		return true;
	}
}
