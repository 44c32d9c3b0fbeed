/*
 * Fetch callback that ignores stamps and, on completion, submits a RetryTask so the owner's
 * onStart runs again after retryDelay milliseconds, 120000 unless changed.
 */
package app.clearance;

import pool.TaskExecutor;
import app.stamp.StampCallback;

final class ScheduledRetry implements StampCallback 
   {
      final RoleActivator owner;
      
      ScheduledRetry(RoleActivator activator)
      {this.owner = activator;}

      @Override
      public final void onStamp(int l) {}

      @Override
      public final void onComplete() {
        TaskExecutor.instance.submitAfter(
            RoleActivator.retryDelay, 
            new RetryTask(this));
      }}
