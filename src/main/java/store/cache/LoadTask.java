/*
 * Performs one load attempt for the entry held by its ScheduleCallback and passes the reply to a
 * new LoadCallback; RetryTask reruns this same instance.
 */
package store.cache;

import app.queue.MetaExecutor;

import messaging.delivery.Delivery;
import messaging.delivery.StateListener;

/**
 * Request of the element with the given id.
 */
final class LoadTask implements Runnable {

   final ScheduleCallback parent;
   private final ElementCache cache;
   private final Delivery filter;
   private final MetaExecutor runner;
   private final StateListener listener;

   /**
    * RetryTask reaches this task as parent.parent.self.
    */
   final Runnable self;

   LoadTask(ScheduleCallback parent, ElementCache cache, Delivery filter,
         MetaExecutor runner, StateListener listener) {

      this.parent = parent;
      this.cache = cache;
      this.filter = filter;
      this.runner = runner;
      this.listener = listener;

      this.self = this;
   }

   @Override
   public final void run() {
      // The cache answers a set entry at once, including a stored failure, and otherwise asks its
      // loader.
      cache.requestMetaWithCallback(filter, parent.entry.getKey(),
                new LoadCallback(this, runner, listener));
   }
}
