package app.progress;

import app.entity.UserSession;
import app.notify.NotificationHub;

public final class ProgressBinder implements ProgressHandler {
    private NotificationHub listener;

    /**
     * Create the binder.
     * @param session the user session.
     */
    public ProgressBinder(final UserSession session) {
        // Each binder creates its own hub and registers it with the session's friends store
        // listeners.
        this.listener = new NotificationHub(session);
        session.getSettingsManager().listeners.add(this.listener);
    }

    /**
     * Handle the tick.
     */
    public final void onTick() {
        // Each tick disposes the hub created in the constructor.
        this.listener.dispose();
    }

}
