/*
 * Relays clearance events to a shared OnceCallback; update and pending events run it, and a ready
 * event loads the folder's keys once and then notifies its listener.
 */
package app.entity2;

import app.clearance.ClearanceListener;
import events2.ElementListener;
import errors.ConnectionError;

final class LoaderCallback implements ClearanceListener {

	LoaderCallback(OnceCallback loader) {
		this.loader = loader;
	}

	final OnceCallback loader;

	@Override
	public final void onUpdate(FileNode node, boolean isKeyChange) {
		try {
			loader.runOnce(node);
		} catch (ConnectionError e) {
			loader.onError(e);
		}
	}

	@Override
	public final void onReady(FileNode node) {
		try {
			// The listener is notified outside of the lock
			ElementListener listener = null;
			synchronized (loader) {
				// Testing and setting done under the loader's lock means only the first ready
				// event loads keys; later ones leave listener null, so none notifies twice.
				if (!loader.done) {
					loader.folder.loadKeysOrFail((Exception) null);
					loader.done = true;
					listener = loader.l;
				}
			}
			if (listener != null)
				listener.elementArrived(loader.folder);
		} catch (ConnectionError e) {
			loader.onError(e);
		}
	}

	@Override
	public final void onPending(FileNode node, boolean isNew) {
		try {
			loader.runOnce(node);
		} catch (ConnectionError e) {
			// Errors on pending events are ignored
		}
	}

}
