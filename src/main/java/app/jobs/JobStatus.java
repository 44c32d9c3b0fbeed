package app.jobs;

/**
 * Lifecycle states of a job; FINISHED and FAILED are the terminal ones.
 */
public enum JobStatus {
    
	RUNNING,
	
	RESTING,
	
	FINISHED,
	
	FAILED;

	/** Whether the job has either finished or failed. */
	public final boolean isDone () { return this == FINISHED || this == FAILED; }
}
