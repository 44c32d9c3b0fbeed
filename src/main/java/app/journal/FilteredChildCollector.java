/*
 * Visitor that keeps only the node key of each visited change, dropping nodes the Delivery
 * rejects; a null Delivery keeps every node, which is how childKeys gets an unfiltered list.
 */
package app.journal;

import messaging.delivery.Delivery;

import java.util.List;

final class FilteredChildCollector implements ChildVisitor {

	final JournaledChildren owner;
	private final Delivery del;
	private final List result;

	FilteredChildCollector(JournaledChildren owner_, Delivery del_, List result_) { owner = owner_; del = del_; result = result_; }

	@Override
	public final void accept(ChangeKey ce) {
		if ((del == null) || del.accepts(ce.getNode()))
			result.add(ce.getNode());
	}

}
