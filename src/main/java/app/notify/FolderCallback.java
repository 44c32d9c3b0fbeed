package app.notify;

import app.access.ElementKey;
import app.access.KeyPair;
import events2.ElementListenerAdapter;
import app.entity.Element;
import app.journal.JournaledChildren;

/**
 * When a children element arrives, requests metadata for each child name under the same folder.
 * It reuses itself as the callback.
 */
final class FolderCallback extends ElementListenerAdapter {
	final FolderNotifier owner;
	private final ElementKey folderId;

	FolderCallback(FolderNotifier owner, ElementKey folderId) {
		this.owner = owner;
		this.folderId = folderId;
	}

	@Override
	public final void elementArrived(Element element) {
		// Arrivals of other element types are ignored.
		if (!(element instanceof JournaledChildren))
			return;

		for (ElementKey child : ((JournaledChildren) element)
				.getSortedChildKeys())
			owner.notifier.requestMetaWithCallback(null, new KeyPair(
					folderId, child), this);
	}
}
