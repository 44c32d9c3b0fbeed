/*
 * Read-only view of a job's current state, its error and whether it has finished.
 */
package jobs;

import java.io.IOException;

public interface JobStatus {

  IOException getError();

  app.jobs.JobStatus getState();

  boolean isDone();
}
