/*
 * Lists the reasons a job can stop or has not yet run.
 */
package app.jobs;

public enum JobStopReason {
	NOT_YET_STARTED,
	PAUSED_BY_USER,
	ABORTED_BY_USER,
	FORCED_BECAUSE_OFFLINE,
	FORCED_BECAUSE_SHUTDOWN,
	PREEMPTED, 
	NO_MORE_CREDITS,
	FILE_DELETED,
	TIMEOUT,
	REACTIVE_SATISFIED, 
	IO_EXCEPTION;
}
