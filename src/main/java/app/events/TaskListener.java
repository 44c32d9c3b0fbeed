/*
 * Callbacks for one task: progress amounts, an error report, and completion, which may throw
 * TaskAbortedException.
 */
package app.events;

public interface TaskListener {
	
	public void onComplete() throws app.codec2.TaskAbortedException;
	
	public void onProgress(long done);
	
	public void onError(Throwable t);
	
}
