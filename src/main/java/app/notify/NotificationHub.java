/*
 * Connects a user session to the notification machinery. It registers itself through setApprovals
 * on the session's meta executor, builds a NotificationMap over the session's model store, and
 * starts a NotificationRefresher from the stored settings. Callbacks forward to the refresher or
 * the map. After dispose the refresher is dropped, so refresh, comment and message callbacks do
 * nothing.
 */
package app.notify;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.Link;
import app.codec2.ListenerSet;
import app.entity.UserSession;
import client.session.MessageHandler;
import com.lanladex.domain.notifications.INotificationMapListener;
import group.GroupDetails;

public final class NotificationHub implements MessageHandler,
		NotificationListener {
	private final ListenerSet<INotificationMapListener> listeners = new ListenerSet<INotificationMapListener>();
	private NotificationMap map;
	private NotificationRefresher refresher;

	public NotificationHub(UserSession session) {
		session.getMetaExecutor().setApprovals(this);
		map = new NotificationMap(listeners, session.getModelStore());
		refresher = new NotificationRefresher(session.getSettingsManager().store
				.getSettings(), session, map);
	}

	public final synchronized void dispose() {
		if (refresher != null) {
			refresher.stop();
			refresher = null;
		}
	}

	public final void onRefresh() {
		ElementKey root = ElementKey.ROOT_KEY;

		// The field is read once into a local, so a dispose that runs between the null check and
		// the call cannot cause a NullPointerException.
		final NotificationRefresher r = refresher;
		if (r != null)
			r.scheduleRefresh(root);
	}

	public final void onFolderChanged(KeyPair folderKey) {
		NotificationMap m = map;
		if (m != null)
			m.removeFolder(folderKey.getElement());
	}

	public final void onCommentChanged(Link commentKey) {
		NotificationRefresher r = refresher;
		if (r != null && commentKey != null)
			r.onComment(commentKey);
	}

	public final void onMessage(GroupDetails chat) {
		NotificationRefresher r = refresher;
		if (r != null && chat != null)
			r.setSource(chat);
	}
}
