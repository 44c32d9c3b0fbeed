package app.runtime;

import app.blob.UploadListener;

/**
 * The application's client side as the upload manager sees it: the listener that cache upload
 * events go to until the manager's own router takes them over.
 */
public final class ClientContext {

	public final UploadListener store;

	public ClientContext(UploadListener store) {
		this.store = store;
	}
}
