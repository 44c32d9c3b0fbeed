package listeners;

import app.access.ElementKey;
import app.access.KeyPair;
import app.blob.UploadListener;
import app.blob.UploadProgress;
import app.codec2.ListenerSet;
import app.domain.DomainApplication;
import app.entity2.FileNode;
import app.upload2.UploadErrorListener;
import app.upload3.BlobRecord;
import blobs.Piece;
import jobs.Job;
import jobs.JobList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Routes upload jobs by the folders they put items into: which jobs each folder waits for, and
 * which jobs are pending at all. Folder listeners hear of each job added to or removed from a
 * folder; piece uploads make pending jobs report their progress.
 */
public final class FolderManager implements UploadListener {
	static final Logger log = LoggerFactory.getLogger(FolderManager.class);

	private final ListenerSet<FolderListener> listeners = new ListenerSet<FolderListener>();
	private final Map<ElementKey, JobList> jobsByFolder = new HashMap<ElementKey, JobList>();
	private final Set<Job> pending = new LinkedHashSet<Job>();

	public FolderManager(UploadErrorListener errorListener) {
		listeners.addListener(new FailedJobListener(errorListener));
	}

	public void addListener(FolderListener listener) {
		listeners.addListener(listener);
	}

	/** The jobs that put items into the folder, or null when there are none. */
	public synchronized JobList getJobs(ElementKey folder) {
		return jobsByFolder.get(folder);
	}

	/** The jobs registered under any folder. */
	public synchronized Set<Job> getPending() {
		return new LinkedHashSet<Job>(pending);
	}

	public void addJob(KeyPair folder, Job job) {
		putInternal(this, folder, job);
	}

	public void removeJob(KeyPair folder, Job job) {
		JobList jobs;
		synchronized (this) {
			jobs = jobsByFolder.get(folder.getElement());
			if (jobs == null) {
				return;
			}
			jobs.remove(job);
			if (jobs.isEmpty()) {
				jobsByFolder.remove(folder.getElement());
			}
			if (!isRegistered(job)) {
				pending.remove(job);
			}
		}
		for (FolderListener listener : listeners) {
			listener.onFolderItemRemoved(folder, jobs, job);
			listener.onItemRemoved(folder, job);
		}
	}

	/** Registers the job under the folder and tells the listeners, once per folder and job. */
	static void putInternal(FolderManager manager, KeyPair folder, Job job) {
		JobList jobs;
		synchronized (manager) {
			jobs = manager.jobsByFolder.get(folder.getElement());
			if (jobs == null) {
				jobs = new JobList();
				manager.jobsByFolder.put(folder.getElement(), jobs);
			}
			if (!jobs.add(job)) {
				return;
			}
			manager.pending.add(job);
		}
		for (FolderListener listener : manager.listeners) {
			listener.onFolderItemAdded(folder, jobs, job);
			listener.onItemAdded(folder, job);
		}
	}

	/** Whether the job still puts items into the node's folder. */
	static boolean shouldNotify(FolderManager manager, FileNode node, Job job) {
		synchronized (manager) {
			JobList jobs = manager.jobsByFolder.get(node.getKeyPair().getElement());
			if (jobs == null) {
				return false;
			}
			for (Job registered : jobs.items) {
				if (registered.equals(job)) {
					return true;
				}
			}
			return false;
		}
	}

	private boolean isRegistered(Job job) {
		for (JobList jobs : jobsByFolder.values()) {
			for (Job registered : jobs.items) {
				if (registered.equals(job)) {
					return true;
				}
			}
		}
		return false;
	}

	private void updatePending() {
		for (Job job : getPending()) {
			job.updateState();
		}
	}

	@Override
	public void onUploadComplete(Piece blobId) {
		updatePending();
	}

	@Override
	public void onUploadStarted(Piece blobId, UploadProgress upload) {
		updatePending();
	}

	@Override
	public void onUploadFailed(Piece blobId) {
		log.warn("Upload of " + blobId + " failed");
		updatePending();
	}

	/**
	 * Once the storage service confirms the blob whole, its file (named in the blob's tag) is told
	 * uploaded with its content (CheckCallback), which marks it so.
	 */
	@Override
	public void onUploadFinished(Piece blobId, UploadProgress upload) {
		DomainApplication.getCache().getUploadCache().recordEvent(
				new CheckCallback(this, blobId, BlobRecord.parseHeader(blobId.getTag().getIndex()), upload), blobId);
		updatePending();
	}
}
