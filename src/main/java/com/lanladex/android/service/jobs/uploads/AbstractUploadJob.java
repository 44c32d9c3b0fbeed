/*
 * Runs one upload of a local file into a remote folder and tracks it through the UploadState
 * values. Each persist() saves the job and refreshes its notification. The constructor picks a
 * progress tracker and saves the job at once. run() first asks the tracker whether an error was
 * recorded, then fetches the folder again, calls the subclass's doTransfer() and finishes through
 * onDone(); each exception type becomes a failure message, an ABORTED state or a rethrow. Progress
 * and completion also arrive through onProgress, onStateChanged and UploadDoneCallback, and
 * abort() and resume() work by storing an error in the tracker for run() to find.
 */
package com.lanladex.android.service.jobs.uploads;

import app.access.ElementKey;
import app.io.OwnerElementKey;
import android.util.Log;

import app.access.FileName;
import app.fault.AbortException;
import app.conflict.NameExistsException;
import app.domain.FeedbackException;
import app.error.FlaggedException;
import app.event2.EventType;
import app.events.ProgressTracker;
import app.events.TaskObserver;
import app.fault.FacadeBaseException;
import app.io.RemoteNode;
import app.io.RoofFolder;
import app.item.PreviewItem;
import app.jobs.JobStatus;
import app.resources.Messages;
import app.upload3.FileSizeExceededException;
import com.lanladex.android.AccessChecker;
import com.lanladex.android.GlobalFlags;
import com.lanladex.android.R;
import com.lanladex.android.service.LanladexService;
import com.lanladex.roof.fileio.exceptions.InvalidHandleException;
import errors.ElementDeletedException;
import jobs.Job;
import protocol.CacheFullException;
import protocol.InvalidFileNameException;
import rpc.errors.DeadlineException;
import upload.error.UploadFailureException;
import sys.Time;
import torrent.ItemKey;
import torrent.Torrent;
import torrent.TorrentSession;
import transfer.FileExistsException;
import protocol.TransferException;
import callbacks2.ContentUnavailableException;
import upload.error.FileNotHereUploadException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class AbstractUploadJob implements UploadJob {

	private static final String TAG = "lanladex.abstractJob";

	/**
	 * The local file to send; its absolute path is the row key in UploadJobDatabase, and it is
	 * deleted after DONE or on abort when deleteOnDone is set.
	 */
	final File file;
	private final boolean deleteOnDone;

	private final LanladexService service;
	/**
	 * Read and written only under this object's lock, through getState and setState; starts as
	 * WAITING.
	 */
	private UploadState state;

	/**
	 * Saved with the job; restoreUploads resumes automatic jobs only when connectivity and upload
	 * preferences allow.
	 */
	private final boolean automatic;

	/** Folder to upload the file to */
	TorrentSession folder;
	/** name of the file in the remote folder */
	final String name;

	/** unique identity, used for hashCode and equals */
	protected final int identity;
	/** remote key of the file. Set on resume-operations or after the transfer */
	ItemKey fileKey;
	/** size of the file this job refers to */
	final long size;
	/** last progress percentage to appear on GUI */
	int progress;
	private final ItemKey owner;
	/** Track progress of the current transfer, initialized in initTransfer() */
	protected TaskObserver transfer;

	/**
	 * Set once at construction and final, so the 5 second check in onProgress measures the job's
	 * age, not the time since the last report.
	 */
	private final long lastUpdate;

	/**
	 * Stays -1 until run() starts; onDone's debug rate uses it.
	 */
	private long startTime = -1;
	/**
	 * Wall-clock time of the last progress report, or of the start of run(); -1 before either.
	 */
	long progressTime = -1;

	public AbstractUploadJob(LanladexService service, TorrentSession folder, String name, File file, long size,
			ItemKey owner, boolean deleteOnDone, boolean automatic) {
		this.service = service;
		this.folder = folder;
		this.name = name;
		this.file = file;
		this.size = size;
		this.automatic = automatic;
		// -1 means no progress has been reported yet.
		this.progress = -1;
		// Folder hash XOR name hash, so two jobs for the same name in the same folder get the same
		// hashCode and, through the subclasses' equals, compare equal.
		this.identity = folder.getInfoHash().hashCode() ^ name.hashCode();
		this.state = UploadState.WAITING;
		this.lastUpdate = Time.millis();
		this.owner = owner;
		this.deleteOnDone = deleteOnDone;
		// The tracker must exist before persist() shows the job, since abort() and resume() write
		// into it.
		initTransfer();
		persist();
	}

	public AbstractUploadJob(LanladexService service, TorrentSession folder, ItemKey fileKey, String name, File file,
			long size, ItemKey owner, boolean deleteOnDone, boolean automatic) {
		this(service, folder, name, file, size, owner, deleteOnDone, automatic);
		// Set only after this() has already saved the job, so the first saved row has no file key
		// until the next persist().
		this.fileKey = fileKey;
	}

	/**
	 * Replacing the tracker starts a fresh one, so an error recorded in the old tracker is no
	 * longer seen by run().
	 */
	@Override
	public final void initTransfer() {
		// roof folders report their progress to this job
		if (folder instanceof RoofFolder) {
			this.transfer = new UploadProgressTracker(this, size);
		} else {
			this.transfer = new ProgressTracker(this.size);
		}
	}

	@Override
	public final long getSize() {
		return this.size;
	}

	/**
	 * An ABORTED job ignores the status: it detaches from the transfer job, saves itself and posts
	 * JOB_DONE. Otherwise FINISHED completes through onDone, FAILED fails with the generic
	 * message, and any other status does nothing.
	 */
	@Override
	public final void onStateChanged(Job job, JobStatus status, IOException e) {
		if (UploadState.ABORTED.equals(getState())) {
			if (job != null) {
				job.removeListener(this);
			}
			persist();
			service.getApp().getEventManager().post(EventType.JOB_DONE, null);
		} else if (JobStatus.FINISHED.equals(status)) {
			onDone();
		} else if (JobStatus.FAILED.equals(status)) {
			failWithMessage(e, service.getString(R.string.upload_failed_title),
					service.getString(R.string.upload_failed_generic, name));
		}
	}

	/**
	 * Called by the transfer layer with its job, and by UploadProgressTracker with a null job; a
	 * finished job detaches only when a job is given.
	 */
	@Override
	public final void onProgress(Job job, int transferred, int percent) {
		if (getState().isFinished() && job != null) {
			job.removeListener(this);
		} else {
			setState(UploadState.UPLOADING);
			this.progress = percent;
			progressTime = System.currentTimeMillis();
			persist();
			service.getApp().getEventManager().post(EventType.JOB_PROGRESS, null);
			// Because lastUpdate is fixed at construction, once the job is over 5 seconds old
			// every report above 0% refreshes the folder.
			if (percent > 0 && lastUpdate + 5000L < Time.millis()) {
				folder.refresh();
			}
		}
	}

	@Override
	public final TorrentSession getFolder() {
		return folder;
	}

	@Override
	public final ItemKey getFileKey() {
		return fileKey;
	}

	@Override
	public final File getFile() {
		return file;
	}

	@Override
	public final synchronized UploadState getState() {
		return state;
	}

	@Override
	public final int getProgress() {
		return progress;
	}

	/**
	 * The state is set before the error is recorded, so callbacks arriving meanwhile already see
	 * ABORTED and detach.
	 */
	@Override
	public void abort() {
		setState(UploadState.ABORTED);
		transfer.onError(new AbortException());
		if (deleteOnDone) {
			deleteFile();
		}
	}

	/**
	 * Records a CancelledException for the next run(), which catches it wrapped in an
	 * AbortException and first checks whether the remote copy is already complete.
	 */
	@Override
	public final void resume() {
		if (!getState().isFinished()) {
			setState(UploadState.WAITING);
			persist();
			transfer.onError(new CancelledException());
		}
	}

	@Override
	public final boolean isOwner() {
		// A job with no file key yet always counts as owned. Otherwise the stored owner must equal
		// the owner key built from the current account's root key, as every upload's owner is.
		ElementKey rootKey = service.getAccount().getBackend().getRootKey();
		return fileKey == null || owner.equals(new OwnerElementKey(rootKey, rootKey));
	}

	@Override
	public final String getName() {
		return name;
	}

	/**
	 * Each call replaces the job's row, keyed by the local path, with the current folder, name,
	 * file key and automatic flag.
	 */
	@Override
	public final void persist() {
		service.getUploadManager().jobStore.saveUpload(this);
		// the uploads notification follows each saved state
		service.notifyUpload(this);
	}

	/**
	 * Tell all listeners about an upload failure
	 */
	private void failWithMessage(Throwable error, String title, String message) {
		fail(error, title, message, true);
	}
	
	/**
	 * Order: state becomes FAILED, JOB_DONE is posted, the job is saved, then the problem queue
	 * gets the error for the user. logError is false only for FileExistsException and
	 * FileTooOldException, which skip the error log.
	 */
	private void fail(Throwable error, String title, String message, boolean logError) {
		if (logError) {
			Log.e(TAG, "failed, title=" + title + ", message=" + message, error);
		}
		setState(UploadState.FAILED);
		service.getApp().getEventManager().post(EventType.JOB_DONE, null);
		persist();
		// tell the service to notify the user about this
		service.getProblemQueue().enqueue(error, title, message, false);
	}

	/**
	 * Reached from run(), onStateChanged and UploadDoneCallback, so it can run several times; the
	 * DONE check makes the state change and JOB_DONE post happen once, while the file delete at
	 * the end follows every call once DONE.
	 */
	@Override
	public final void onDone() {
		if (!UploadState.DONE.equals(getState())) {
			// A null fileKey means doTransfer never recorded the remote item; when the lookup
			// gives no item, the job goes straight to DONE.
			Torrent item = service.getStorageBackend().lookup(fileKey);
			if (item != null) {
				try {
					item.awaitReady(30 * 1000);
					if (!item.isPending()) {
						// finish later, once the uploaded item is ready
						try {
							item.addListener(new UploadDoneCallback(this));
							// Previewable items also get a preview submitted before returning.
							if (AccessChecker.isPreviewable(item)) {
								PreviewItem preview = (PreviewItem) ((RemoteNode) item).getNative();
								preview.submitPreview();
							}
							return;
						} catch (ContentUnavailableException | ElementDeletedException e) {
							return;
						} catch (FileNotHereUploadException e) {
							failWithMessage(e, service.getString(R.string.upload_failed_title),
									String.format(service.getString(R.string.upload_failed_not_found), file.getAbsolutePath()));
							return;
						} catch (UploadFailureException e) {
						} catch (IOException e) {
							failWithMessage(e, service.getString(R.string.upload_failed_title),
									e instanceof DeadlineException ? service.getString(R.string.upload_failed_connection) : service.getString(R.string.upload_failed_generic, name));
							return;
						}
						return;
					}
				} catch (FlaggedException e) {
					failWithMessage(e, service.getString(R.string.upload_failed_title),
							String.format(service.getString(R.string.upload_failed_not_found), file.getAbsolutePath()));
					return;
				} catch (InterruptedException e) {
					// The interrupt flag is restored before failing, so the calling thread still
					// sees it.
					Thread.currentThread().interrupt();
					failWithMessage(e, service.getString(R.string.upload_failed_title),
							service.getString(R.string.upload_failed_generic, name));
					return;
				}
			}
			setState(UploadState.DONE);
			service.getApp().getEventManager().post(EventType.JOB_DONE, null);
			persist();
			if (GlobalFlags.debuggable) {
				long time = System.currentTimeMillis();
				long diff = time - startTime;
				// kbps first holds elapsed whole seconds, then KB per second: a 10240 KB file over
				// 20000 ms gives 20 s and then 512. Runs under one second leave 0 and skip the
				// division.
				int kbps = (int) (diff / 1000);
				int kb = (int) (size / 1024);
				if (kbps > 0) {
					kbps = kb / kbps;
					String text = "upload job " + name + " done with " + kbps + " kb/s";
				}
			}
		}
		if (deleteOnDone && UploadState.DONE.equals(getState())) {
			deleteFile();
		}
	}

	private void deleteFile() {
		file.delete();
	}

	private final void setState(UploadState state) {
		synchronized (this) {
			this.state = state;
		}
	}

	/**
	 * Order: check for a recorded abort or cancel, mark PREPARING, fetch the folder again by info
	 * hash and wait up to 30 s, call doTransfer, then onDone. The finally block refreshes
	 * whichever folder object is current.
	 */
	@Override
	public final void run() throws CancelledException, DeadlineException,
			InterruptedException {
		try {
			checkTransfer();
		} catch (AbortException e) {
			if (e.getCause() instanceof CancelledException) {
				// a cancelled upload may already be complete on the remote side
				try {
					if (name != null) {
						Torrent remoteFile = folder.findTorrent(new FileName(name));
						// A pending file of that name already in the folder means the job is DONE
						// without sending it again.
						if (remoteFile != null && remoteFile.isPending()) {
							setState(UploadState.DONE);
							persist();
							return;
						}
					}
				} catch (FlaggedException e1) {
				} catch (InvalidFileNameException e1) {
				}

				// Passing null clears the recorded error in UploadProgressTracker, so the retry
				// below isn't stopped by the same cancel.
				transfer.onError(null);
			}
		}
		try {
			startTime = System.currentTimeMillis();
			progressTime = startTime;
			setState(UploadState.PREPARING);
			persist();
			service.getApp().getEventManager().post(EventType.JOB_PROGRESS, null);
			// The folder object is replaced by the backend's current one, so doTransfer, onDone's
			// lookups and the finally block all use it.
			TorrentSession found = (TorrentSession) service.getStorageBackend().lookup(folder.getInfoHash());
			if (found == null) {
				throw new IOException("folder not found");
			}
			folder = found;
			folder.refresh();
			folder.awaitReady(30 * 1000);
			doTransfer();
			onDone();
		} catch (FlaggedException e) {
			// Only a FlaggedException caused by an invalid handle gets the device-connection
			// message.
			if (e.getCause() instanceof InvalidHandleException) {
				failWithMessage(e, service.getString(R.string.upload_failed_title), service.getString(R.string.upload_failed_deviceconnection, name));
			} else {
				failWithMessage(e, service.getString(R.string.upload_failed_title), service.getString(R.string.upload_failed_generic, name));
			}
		} catch (InterruptedException e) {
			// Interrupts save the job without changing its state and propagate to the caller.
			persist();
			throw e;
		} catch (InvalidFileNameException e) {
			failWithMessage(e, service.getString(R.string.upload_failed_title), Messages.translate("InsertSupport.filename.false", name));
		} catch (TransferException e) {
			// file transfer failed
			failWithMessage(e, service.getString(R.string.upload_failed_title),
					service.getString(R.string.upload_failed_generic, name));
		} catch (FileNotFoundException e) {
			failWithMessage(e, service.getString(R.string.upload_failed_title),
					String.format(service.getString(R.string.upload_failed_not_found), file.getAbsolutePath()));
		} catch (IOException e) {
			failWithMessage(e, service.getString(R.string.upload_failed_title),
					e instanceof DeadlineException ? service.getString(R.string.upload_failed_connection)
							: service.getString(R.string.upload_failed_generic, name));
		} catch (FileSizeExceededException e) {
			failWithMessage(e, service.getString(R.string.upload_failed_title),
					Messages.translate("AddFileTransaction.ExceededMaxFileSize", name, 14L));
		} catch (CacheFullException e) {
			failWithMessage(e, null, null);
		} catch (AbortException e) {
			// Cancellation goes back to the caller. Any other abort ends the job as ABORTED.
			if (e.getCause() instanceof CancelledException) {
				throw (CancelledException) e.getCause();
			}
			setState(UploadState.ABORTED);
			persist();
			service.getApp().getEventManager().post(EventType.JOB_DONE, null);
		} catch (FileExistsException e) {
			fail(e, service.getString(R.string.upload_failed_title),
					Messages.translate("Error.NameExists"), false);
		} catch (NameExistsException e) {
			failWithMessage(e, service.getString(R.string.upload_failed_title),
					Messages.translate("Error.NameExists"));
		} catch (FacadeBaseException e) {
			// A deadline inside a FacadeBaseException is rethrown to the caller rather than
			// failing the job.
			if (e.getCause() instanceof DeadlineException) {
				throw (DeadlineException) e.getCause();
			}
			failWithMessage(e, service.getString(R.string.upload_failed_title),
					service.getString(R.string.upload_failed_generic, name));
		} catch (FeedbackException e) {
			failWithMessage(e, null, null);
		} catch (FileTooOldException e) {
			fail(e, service.getString(R.string.upload_failed_title), service.getString(R.string.upload_failed_file_too_old, name), false);
		} finally {
			folder.refresh();
		}
	}

	/**
	 * Matches the subclasses' equals, which compare only identity.
	 */
	@Override
	public int hashCode() {
		return identity;
	}

	@Override
	public final boolean isAutomatic() {
		return this.automatic;
	}

	/**
	 * Subclasses send the file through the transfer tracker, set fileKey so onDone can find the
	 * remote item, and report problems only through these exceptions, which run() maps to states
	 * and messages.
	 */
	protected abstract void doTransfer() throws InvalidFileNameException,
			FileTooOldException, FlaggedException, FileExistsException,
			IOException, InterruptedException, TransferException, FileSizeExceededException,
			CacheFullException, AbortException, NameExistsException, FacadeBaseException,
			FeedbackException;

	/**
	 * The tracker's completion check: both trackers throw the recorded error there as an
	 * AbortException (unchecked through TaskListener#onComplete), which this names.
	 */
	@lombok.SneakyThrows(app.codec2.TaskAbortedException.class)
	private void checkTransfer() throws AbortException {
		transfer.onComplete();
	}

}
