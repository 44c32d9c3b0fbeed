package store.cache;

import app.queue.MetaExecutor;
import app.stamp.StampCallback;

import messaging.delivery.Delivery;
import messaging.delivery.StateListener;

/**
 * Simple callback to fetch the element as soon as the stamp is ready.
 */
final class ScheduleCallback implements StampCallback {

   final CacheEntry entry;
   private final MetaExecutor runner;
   private final ElementCache cache;
   private final Delivery filter;
   private final StateListener listener;

   ScheduleCallback(CacheEntry entry, MetaExecutor runner, ElementCache cache,
         Delivery filter, StateListener listener) {

      this.entry = entry;
      this.runner = runner;
      this.cache = cache;
      this.filter = filter;
      this.listener = listener;
   }

   @Override
   public final void onComplete() {
      // Completion without a stamp is treated as stamp 0.
      onStamp(0);
   }

   /**
    * The stamp id is not used. The load is always handed to the executor rather than run on the
    * calling thread.
    */
   @Override
   public final void onStamp(int id) {
      //Runs the load on the executor.
      LoadTask task = new LoadTask(this, cache, filter, runner, listener);

      runner.runLater(task);
   }
}
