/*
 * Runs on the executor after an arrival and, unless the entry is finished, releases the load pin,
 * stores the element and notifies the listener.
 */
package store.cache;

import app.entity.Element;

import messaging.delivery.StateListener;

/**
 * Finishes result after success.
 */
final class SuccessTask implements Runnable {

   final LoadCallback parent;
   private final Element result;

   private final StateListener listener;

   SuccessTask(LoadCallback parent, Element result, StateListener listener) {
      this.parent = parent;
      this.result = result;
      this.listener = listener;
   }

   @Override
   public final void run() {
      if (!parent.parent.parent.entry.isFinished()) {
         //Load completed, pending counter released.
         parent.parent.parent.entry.pinCount--;
         // setResult keeps any earlier value, so a later arrival leaves the entry unchanged but is
         // still reported.
         parent.parent.parent.entry.setResult(result);

         listener.onEntry(parent.parent.parent.entry);
      }
   }
}
