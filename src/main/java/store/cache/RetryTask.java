/*
 * Runs after the retry delay and requeues the original LoadTask on the executor, so a retry
 * repeats the same request.
 */
package store.cache;

import app.queue.MetaExecutor;

/**
 * Submits the load task again.
 */
final class RetryTask implements Runnable {

   final LoadCallback parent;
   private final MetaExecutor runner;

   RetryTask(LoadCallback parent, MetaExecutor runner) {
      this.parent = parent;
      this.runner = runner;
   }

   @Override
   public final void run() {
      runner.runLater(parent.parent.self);
   }
}
