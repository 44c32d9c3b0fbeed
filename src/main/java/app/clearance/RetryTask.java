/*
 * Runs the retry's activator start step again when the executor fires.
 */
package app.clearance;

final class RetryTask implements Runnable 
   {
      final ScheduledRetry retry;

      RetryTask(ScheduledRetry r) 
      {retry = r;}

      @Override
      public final void run() 
      {retry.owner.onStart();}}
