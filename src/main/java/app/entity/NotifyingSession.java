package app.entity;

import session.QuotaListener;

/**
 * Shared by every session as the listener of its quota: threads that wait on it are woken when
 * a quota was loaded or refreshed.
 */
public final class NotifyingSession implements QuotaListener {

  @Override
  public synchronized void quotaChanged() {
    notifyAll();
  }
}
