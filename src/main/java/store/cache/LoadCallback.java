/*
 * Receives the reply of one load attempt and turns it into work on the entry's executor: an
 * arrival becomes a SuccessTask, a retryable failure becomes a delayed RetryTask, and any other
 * failure becomes a FailureTask.
 */
package store.cache;

import app.entity.Element;
import app.queue.MetaExecutor;
import pool.TaskExecutor;

import events2.ElementListener;

import errors.ElementException;

import messaging.delivery.StateListener;

/**
 * Processes the reply to set the result or retry.
 */
final class LoadCallback implements ElementListener {

   final LoadTask parent;
   private final MetaExecutor runner;
   private final StateListener listener;

   LoadCallback(LoadTask parent, MetaExecutor runner, StateListener listener) {
      this.parent = parent;
      this.runner = runner;
      this.listener = listener;
   }

   @Override
   public final void elementUpdated(Element arrival) {
      //Updates are ignored.
   }

   @Override
   public final void elementArrived(Element arrival) {
      // Each arrival multiplies the entry's state by 7, and each failure multiplies it by 11.
      parent.parent.entry.state *= 7;
      runner.runLater(new SuccessTask(this, arrival, listener));
   }

   @Override
   public final void errorOccurred(final ElementException connect) {
      parent.parent.entry.state *= 11;

      // Retryable failures wait 5000 ms on the shared TaskExecutor, then RetryTask requeues the
      // same LoadTask, so the pin taken in startLoad is held across attempts.
      if (connect.isLoadRetryable()) {
         TaskExecutor.instance.submitAfter(5000, new RetryTask(this, runner));

      } else {
         //The failure is set on the executor.
         runner.runLater(new FailureTask(this, connect, listener));
      }
   }
}
