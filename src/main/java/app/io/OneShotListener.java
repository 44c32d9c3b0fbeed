package app.io;

import app.access.ElementEvent;
import app.callback.EventListener;
import app.item.LazyItem;
import app.transfer.TransferListener;

/**
 * Delivers one event to a watched listener, then drops that listener's wrapper entry from the
 * node's map and the wrapper from the item's listeners.
 */
final class OneShotListener implements TransferListener {

	final RemoteNode node;
	private final EventListener listener;

	OneShotListener(final RemoteNode node, final EventListener listener) {
		this.node = node;
		this.listener = listener;
	}

	@Override
	public final void onElementEvent(final LazyItem item, final ElementEvent type, final Object custom) {
		// Dispatch comes first, so the entry is removed only after the listener has returned.
		listener.dispatchEvent(node, type, custom);
		node.listenerWrappers.remove(listener);
		item.getListeners().remove(this);
	}

}
