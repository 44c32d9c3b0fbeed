package app.codec2;

/**
 * A task stopped because it was told to.
 */
public class TaskAbortedException extends Exception {

	public TaskAbortedException() {
		super("Task aborted");
	}
}
