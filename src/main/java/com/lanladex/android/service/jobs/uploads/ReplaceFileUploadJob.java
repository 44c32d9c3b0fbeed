/*
 * Uploads a local file over an existing remote file of the same name, keeping the remote file's
 * own name and passing true to addFile. The remote file must exist: a missing one ends in
 * FileNotFoundException, which run() reports with the local path. Unless ignoreNewer is set, a
 * positive maxSize caps the remote size allowed, and a larger remote file ends in
 * FileTooOldException.
 */
package com.lanladex.android.service.jobs.uploads;

import android.util.Log;

import app.access.FileName;
import app.error.FlaggedException;
import app.resource.FileResource;
import com.lanladex.android.GlobalFlags;
import com.lanladex.android.service.LanladexService;
import protocol.InvalidFileNameException;
import torrent.ItemKey;
import torrent.Torrent;
import torrent.TorrentSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ReplaceFileUploadJob extends AbstractUploadJob {

	private static final String TAG = "lanladex.ReplaceFileJob";

	/**
	 * Zero or less turns off the size check.
	 */
	private long maxSize;
	public boolean ignoreNewer;

	public ReplaceFileUploadJob(LanladexService service, TorrentSession folder, ItemKey fileKey, String name,
			File file, ItemKey owner, boolean deleteOnDone, boolean ignoreNewer, long maxSize, boolean automatic) {
		super(service, folder, fileKey, name, file, file.length(), owner, deleteOnDone, automatic);
		this.ignoreNewer = ignoreNewer;
		this.maxSize = maxSize;
	}

	@Override
	protected final void doTransfer() throws InvalidFileNameException,
			FileTooOldException, FlaggedException, IOException, InterruptedException {
		// A short 5 s wait on top of the 30 s wait run() already made for the folder.
		folder.awaitReady(5 * 1000);
		FileName nameToUse = FileName.fromString(name);
		Torrent remoteFile = folder.findTorrent(nameToUse);
		if (remoteFile != null) {
			long remoteSize = remoteFile.getSize();
			// E.g. maxSize 1000 and remote size 1500 with ignoreNewer false throws; remote size
			// 1000, maxSize 0 or ignoreNewer true proceeds to the upload.
			if (!ignoreNewer && remoteSize > maxSize && maxSize > 0) {
				throw new FileTooOldException();
			}
			remoteFile = folder.addFile(new FileResource(file),
					remoteFile.getFileName(), transfer, true);
			// Key of the replacing item, which onDone looks up.
			fileKey = remoteFile.getInfoHash();
		} else {
			if (GlobalFlags.debuggable) {
				Log.w(TAG, "no file replaced. Couldn't find file to replace. "
						+ nameToUse.toString());					
			}
			throw new FileNotFoundException();
		}
	}

	@Override
	public final boolean equals(Object o) {
		return o != null && o instanceof ReplaceFileUploadJob
				&& ((ReplaceFileUploadJob) o).identity == identity;
	}

}
