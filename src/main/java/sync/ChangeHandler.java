package sync;

import app.access.KeyPair;
import app.entity.UserSession;
import app.notify.NotificationListener;
import app.stamp.StampListener;

/**
 * Hands each received record to the session's task pool as a {@link ChangeTask}.
 */
public final class ChangeHandler implements StampListener {
  NotificationListener listener;
  UserSession context;

  @Override
  public final synchronized void onStampChanged(final KeyPair stub) {
    context.getUserPool().execute(new ChangeTask(this, stub));
  }

  public ChangeHandler(UserSession context) {
    this.context = context;
  }
}
