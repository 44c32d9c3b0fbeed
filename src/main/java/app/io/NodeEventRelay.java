/*
 * Forwards each event it receives from the watched item to the owning node's broadcaster, naming
 * the node as the source.
 */
package app.io;

import app.access.ElementEvent;
import app.item.LazyItem;
import app.transfer.TransferListener;

final class NodeEventRelay implements TransferListener {

	final RemoteNode node;

	NodeEventRelay(final RemoteNode node) {
		this.node = node;
	}

	@Override
	public final void onElementEvent(final LazyItem item, final ElementEvent type, final Object custom) {
		node.listeners.dispatchEvent(node, type, custom);
	}

}
