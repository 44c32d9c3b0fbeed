/*
 * Adds up progress amounts against a fixed total and keeps the last error reported. onComplete
 * marks the task finished, or throws an AbortException wrapping that error. getPercent and
 * toString report the state as a percentage.
 */
package app.events;

import app.fault.AbortException;

public class ProgressTracker implements TaskObserver, ProgressListener {
	
	private String label;
	private boolean finished;
	private Throwable error;
	
	private final long total;
	private long done;
	
	public ProgressTracker(long total) {
		this.total = total;
		this.done = 0;
		this.finished = false;
	}

	@Override
	public void onError(Throwable t) {
		this.error = t;
	}

	@Override
	public final void onComplete() {
		try {
			if(error != null) {
				throw new AbortException(error);
			}
			this.finished = true;
		} catch(Throwable t) {
			// rethrown without declaring it
			throw sneakyThrow(t);
		}
	}
	
	@Override
	public void onProgress(long done) {
		this.done += done;
	}
	
	public int getPercent() {
		// Finished reports 100, else done*100/total in long arithmetic, truncated: 250 of 1000
		// gives 25; a zero total gives 0 and avoids dividing by zero.
		return finished ? 100 : done == 0 || total == 0 ? 0 : (int)(done*100/total);
	}
	
	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(label)).append(" (").append(getPercent()).append("%)").toString();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
	
}
