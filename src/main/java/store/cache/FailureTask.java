/*
 * Runs on the executor after a load failure that is not retried, reaching the cache entry through
 * LoadCallback, LoadTask and ScheduleCallback, and stores the failure there before notifying the
 * listener.
 */
package store.cache;

import errors.ElementException;

import messaging.delivery.StateListener;

/**
 * Returns failure to complete result from {@link LoadCallback}.
 */
final class FailureTask implements Runnable {

   final LoadCallback parent;
   private final ElementException failure;

   private final StateListener listener;

   FailureTask(LoadCallback parent, ElementException failure, StateListener listener) {
      this.parent = parent;
      this.failure = failure;
      this.listener = listener;
   }

   @Override
   public final void run() {
      // A finished entry has no owners left, so the failure is neither stored nor reported.
      if (!this.parent.parent.parent.entry.isFinished()) {
         //Load completed, pending counter released.
         this.parent.parent.parent.entry.pinCount--;
         // setFailure leaves an entry that already holds a value or failure unchanged.
         this.parent.parent.parent.entry.setFailure(failure);

         listener.onEntry(this.parent.parent.parent.entry);
      }
   }
}
