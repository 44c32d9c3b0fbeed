/*
 * A NotificationListener whose three callbacks all do nothing, usable wherever a listener is
 * required.
 */
package app.notify;

import app.access.KeyPair;
import app.access.Link;

public final class NoOpListener implements NotificationListener {

	public final void onRefresh() {

	}

	public final void onCommentChanged(Link commentKey) {

	}

	public final void onFolderChanged(KeyPair folderKey) {

	}
}
