/*
 * Upload-failure callback that StartupTask passes to SessionManager.createSession; reported
 * failures are ignored because onUploadFailed has an empty body.
 */
package startup;

import app.access.KeyPair;
import app.upload2.UploadErrorListener;
import store.content.Content;

final class StartupErrorListener implements UploadErrorListener {

	final StartupTask startupTask;

	StartupErrorListener(final StartupTask startupTask) {
		this.startupTask = startupTask;
	}

	@Override
	public final void onUploadFailed(final KeyPair handle, final Content source, final Exception reason) {
	}
}
