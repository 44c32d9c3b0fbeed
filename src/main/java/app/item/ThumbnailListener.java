package app.item;

import app.access.ElementEvent;
import app.error.FlaggedException;
import app.transfer.TransferListener;

/**
 * Re-dispatches any event from a linked item to the wrapped item as THUMBNAIL_CHANGED, sourced
 * from its own entry; if that entry cannot be read, the event is dropped.
 */
final class ThumbnailListener implements TransferListener {

	final BaseItem item;

	ThumbnailListener(BaseItem node) {
		this.item = node;
	}

	@Override
	public final void onElementEvent(LazyItem node, ElementEvent oldState, Object state) {
		try {
			item.onElementEvent(item.getItemData(), ElementEvent.THUMBNAIL_CHANGED, null);
		} catch (FlaggedException e) {
		}
	}
}
