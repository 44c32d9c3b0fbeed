/*
 * Visitor that appends every visited ChangeKey, unfiltered, to the caller's list; collectChanges
 * uses it to gather journal and index entries.
 */
package app.journal;

import java.util.List;

final class ChildCollector implements ChildVisitor {

	final JournaledChildren owner;
	private final List result;

	ChildCollector(JournaledChildren owner_, List result_) { owner = owner_; result = result_; }

	@Override
	public final void accept(ChangeKey ce) {
		result.add(ce);
	}

}
