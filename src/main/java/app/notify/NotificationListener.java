/*
 * Callbacks for a full refresh, a changed folder and a changed comment.
 */
package app.notify;

import app.access.KeyPair;
import app.access.Link;

public interface NotificationListener {
	void onRefresh();

	void onFolderChanged(KeyPair folderKey);

	void onCommentChanged(Link link);
}
