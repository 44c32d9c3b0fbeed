package app.entity;

import app.event.Listener;
import app.fault.FacadeBaseException;
import app.queue.Transaction;

/**
 * Reports the outcome of the transaction a session starts at login on its own.
 */
final class TransactionListener implements Listener {

  private final UserSession session;

  TransactionListener(UserSession session) {
    this.session = session;
  }

  @Override
  public void onStageEvent(Transaction transaction, FacadeBaseException error) {
    UserSession.LOG.warn("Transaction " + transaction + " of session " + session.getOwner() + " failed", error);
  }

  @Override
  public void onEvent(Transaction transaction) {
    UserSession.LOG.info("Transaction " + transaction + " of session " + session.getOwner() + " completed");
  }
}
