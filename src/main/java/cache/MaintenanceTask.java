/*
 * Periodic compaction for a DiskCache. schedule builds the task and queues its first run, and each
 * run that completes or is aborted queues the next one after a random delay. Construction also
 * sets the cache's maximum file size: 1 MiB in slow mode and 10 MiB otherwise.
 */
package cache;

import app.cache5.DiskCache;
import app.solrira.AbortException;
import app.solrira.FileException;
import app.solrira.WrapperException;
import flags.Flags;
import pool.TaskExecutor;

import java.util.Random;

public final class MaintenanceTask implements Runnable {

	private DiskCache<?,?> cache;
	private TaskExecutor   executor;
	private Random            random;

	public static void schedule(TaskExecutor ex, DiskCache<?,?> cache) {
		(new MaintenanceTask(ex, cache)).reschedule();
	}

	private MaintenanceTask(TaskExecutor ex, DiskCache<?,?> cache) {
		this.cache = cache;
		this.executor = ex;
		this.cache.setMaxFileSize((Flags.slowMode ? 1 : 10) * 1024 * 1024);
		random = new Random();
	}

	private void reschedule() {
		// The delay falls between 1800000 and 5399999, so runs are spread out rather than firing
		// at a fixed interval.
		executor.submitAfter(random.nextInt(3600000) + 1800000, this);
	}

	@Override
	public final void run() {
		try {
			cache.compact();
			reschedule();
		}
		catch (FileException e) {
			throw new RuntimeException(e);
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag and stops the cycle without rescheduling.
			Thread.currentThread().interrupt();
		}
		catch (WrapperException e) {}
		catch (AbortException e) {
			reschedule();
		}
	}
}
