package app.item;

import app.access.FilePath;
import app.error.FlaggedException;
import app.access.ElementEvent;
import errors.ElementException;
import fetch.ResultListener;

/**
 * Receives an item's path from the entry's asynchronous forwarding; a caller that asks before it
 * arrives gets a FlaggedException, and the later arrival then fires PATH_ARRIVED on the owner so
 * it can ask again.
 */
final class PathCallback implements ResultListener {

	final BaseItem owner;

	PathCallback(BaseItem owner) {
		this.owner = owner;
	}

	private FilePath path;

	private boolean pathRequested;

	public final synchronized FilePath getPathOrWait() throws FlaggedException {
		if (path == null) {
			pathRequested = true;
			throw new FlaggedException("Path not ready");
		}
		return path;
	}

	@Override
	public final synchronized void onSuccess(FilePath nodePath) {
		this.path = nodePath;
		if (pathRequested) {
			owner.fireEvent(ElementEvent.PATH_ARRIVED, nodePath);
		}
	}

	@Override
	public final void onError(ElementException error) {
	}
}
