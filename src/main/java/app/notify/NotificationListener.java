package app.notify;

import app.access.ElementPath;
import app.access.Link;

/**
 * Callbacks for refreshes, changed folders and changed comments. NoOpListener ignores all three.
 */
public interface NotificationListener {
	void onRefresh();

	void onFolderChanged(ElementPath folderKey);

	void onCommentChanged(Link link);
}
