/*
 * Four callbacks that each pair a key with a job; the two folder variants also receive the related
 * job list.
 */
package listeners;

import app.access.KeyPair;
import jobs.Job;
import jobs.JobList;

public abstract interface FolderListener {

  void onFolderItemAdded(KeyPair paramKeyPair, JobList paramJobList, Job paramJob);

  void onFolderItemRemoved(KeyPair paramElement, JobList paramJobList, Job paramJob);

  void onItemAdded(KeyPair paramKeyPair, Job paramJob);

  void onItemRemoved(KeyPair paramElement, Job paramJob);
}
