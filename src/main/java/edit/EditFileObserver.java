/*
 * Watches one local copy of an edited file and queues it for re-upload once it has been rewritten.
 * The constructor records the file's size and modification time and starts watching right away.
 * onEvent turns directory events into the modified and deleted flags. When the length or date
 * differ from the recorded values, it calls UploadManager.addResumableUpload and records the new
 * values. Removal of the watch hands the file to FileUtils.scheduleCleanup.
 */
package edit;

import android.os.FileObserver;

import app.io.OwnerElementKey;
import app.node.ClientContext;

import com.lanladex.android.GlobalFlags;
import com.lanladex.android.service.jobs.uploads.UploadManager;

import torrent.ItemKey;
import torrent.TorrentSession;

import java.io.File;

/**
* FileObserver to observe a file and upload it again if the observer reports
* that it was written.
*
*/
public final class EditFileObserver extends FileObserver {

	private final UploadManager uploads;

	private final TorrentSession target;
	private final ItemKey fileKey;
	private final String lanladexFileName;
	private final File localFile;

	private ClientContext owner;

	// indicator if the job is already modified once
	private volatile boolean modified;
	/**
	 * Set by DELETE and cleared by MODIFY or after a queued upload; while it is set, a CLOSE_WRITE
	 * event does not lead to an upload.
	 */
	private volatile boolean deleted;

	// the modification date of the file. is updated after each upload
	private long lastModified;
	private long size;

	public EditFileObserver(UploadManager uploads, TorrentSession target, ItemKey fileKey, String lanladexFileName, File localFile, ClientContext owner) {
		// The watch is on the parent directory, so events for every entry in it arrive in onEvent;
		// only the size and date comparison against localFile decides whether anything is
		// uploaded.
		super(localFile.getParent(), FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.CLOSE_NOWRITE | FileObserver.MOVED_TO | FileObserver.DELETE | 0x8000);

		this.uploads = uploads;
		this.target = target;
		this.fileKey = fileKey;
		this.lanladexFileName = lanladexFileName;
		this.localFile = localFile;
		this.owner = owner;

		lastModified = localFile.lastModified();
		size = localFile.length();
		modified = false;
		deleted = false;

		// start observing the file
		this.startWatching();
	}

	@Override
	public final void onEvent(int event, String path) {
		if (GlobalFlags.debuggable) {
			String message = "event=" + Integer.toHexString(event) + ", path=" + path + ", localFile=" + localFile
					+ ", lanladexFileName=" + lanladexFileName;
		}
		if (((event & FileObserver.MODIFY) != 0)) {
			modified = true;
			deleted = false;
		}
		if (((event & FileObserver.DELETE) != 0)) {
			deleted = true;
		}
		// && binds tighter than ||, so MOVED_TO alone always reaches the size and date check,
		// while CLOSE_WRITE does so only when no DELETE has been seen since the last MODIFY or
		// upload.
		if ((event & FileObserver.MOVED_TO) != 0
				|| ((event & FileObserver.CLOSE_WRITE) != 0) && !deleted) {
			if (GlobalFlags.debuggable) {
				String message = "upload changed file=" + localFile + ", lanladexFileName=" + lanladexFileName;
			}

			modified = true;

			if (GlobalFlags.debuggable) {
				String message = hashCode() + ", file " + localFile + " newFileChangeEventReceived=" + modified;
				String sizeMessage = "file " + localFile + ", size old=" + size + ", size new=" + localFile.length()
						+ ", has changed = " + (size != localFile.length());
				String dateMessage = "file " + localFile + ", modificationDate old=" + lastModified
						+ ", modificationDate new=" + localFile.lastModified()
						+ ", has changed = " + (lastModified != localFile.lastModified());
			}

			// modified is always true here because it was just set, so only a length or date
			// change decides: recorded 100 bytes at time T and now 100 bytes at T+5 gives an
			// upload, while 100 bytes at T gives none.
			if (modified && (localFile.length() != size || localFile.lastModified() != lastModified)) {
				// run the job
				if (GlobalFlags.debuggable) {
					String message = "file " + localFile + " has changed -> upload";
				}

				// The new date is stored before the call, so the same value is both sent with the
				// upload and used for the next comparison.
				lastModified = localFile.lastModified();

				// The owner key is read from the account when the event arrives, not when the
				// observer was built.
				uploads.addResumableUpload(target, fileKey, lanladexFileName, localFile, new OwnerElementKey(owner.getUserId(), owner.getUserId()), true, true, lastModified, false);
				// reset the variables
				size = localFile.length();
				modified = false;
				deleted = false;
			} else {
				if (GlobalFlags.debuggable) {
					String message = "file " + localFile + " has NOT changed -> no upload";
				}
			}

		}
		// 0x8000 (IN_IGNORED): the watch was removed
		if ((event & 0x8000) != 0) {
			FileUtils.scheduleCleanup(localFile);
		}
	}

	final File getFile() {
		return localFile;
	}

	@Override
	public final String toString() {
		return "EditFileObserver[localFile=" + localFile
				+ ", lanladexFileName=" + lanladexFileName + "]";
	}
}
