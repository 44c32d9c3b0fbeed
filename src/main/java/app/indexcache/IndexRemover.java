/*
 * Key visitor that removes each visited key from an IndexFile's map and always continues;
 * removeOlderThan runs it over the keys it has collected.
 */
package app.indexcache;

import app.visitors.KeyVisitor;

final class IndexRemover implements KeyVisitor {
	private final IndexFile indexFile;

	IndexRemover(IndexFile indexFile) {
		this.indexFile = indexFile;
	}

	@Override
	public final boolean visit(int key) {
		indexFile.map.remove(key);
		return true;
	}
}
