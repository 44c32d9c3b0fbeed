/*
 * Runnable that periodically compacts the store inside a CacheFactory. It schedules itself from
 * its constructor, and again after each run that succeeds or is aborted.
 */
package cache;

import app.cache5.CacheFactory;
import app.solrira.AbortException;
import app.solrira.FileException;
import app.solrira.WrapperException;
import flags.Flags;
import pool.TaskExecutor;

public final class FlushTask implements Runnable {

	private CacheFactory store;
	private TaskExecutor      scheduler;

	public FlushTask(TaskExecutor scheduler, CacheFactory store) {
		this.store = store;
		this.scheduler = scheduler;
		// Slow mode also caps the store's file size at 1 MiB.
		if(Flags.slowMode)
			this.store.store.setMaxFileSize(1024 * 1024);
		reschedule();
	}

	private void reschedule() {
		// The slow-mode delay is 60 times the normal delay.
		int delay = Flags.slowMode ? 60 * 60 * 1000 : 60 * 1000;
		scheduler.submitAfter(delay, this);
	}

	@Override
	public final void run() {
		// A FileException propagates as RuntimeException, and an interrupt or WrapperException
		// ends the cycle silently; in both cases no further run is scheduled.
		try {
			store.store.compact(0.7);
			reschedule();
		}
		catch (FileException e) {
			throw new RuntimeException(e);
		}
		catch (InterruptedException | WrapperException e) {}
		catch (AbortException e) {
			reschedule();
		}
	}

}
