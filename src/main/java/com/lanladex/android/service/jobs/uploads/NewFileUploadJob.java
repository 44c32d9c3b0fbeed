/*
 * Uploads a local file under a name that must not exist yet in the target folder, taking its size
 * from the file's current length. doTransfer refuses an existing name by recording that file's key
 * and throwing FileExistsException; otherwise it adds the file through the job's tracker and
 * records the new item's key. abort() extends the base abort by discarding a remote file of the
 * same name that is not pending, and an interrupted add does the same before rethrowing the
 * interrupt.
 */
package com.lanladex.android.service.jobs.uploads;

import app.access.FileName;
import app.error.FlaggedException;
import app.fault.FacadeBaseException;
import app.resource.FileResource;
import com.lanladex.android.AccessChecker;
import com.lanladex.android.service.LanladexService;
import protocol.InvalidFileNameException;
import torrent.ItemKey;
import torrent.Torrent;
import torrent.TorrentSession;
import transfer.FileExistsException;

import java.io.File;
import java.io.IOException;

public final class NewFileUploadJob extends AbstractUploadJob {

	public NewFileUploadJob(LanladexService service, TorrentSession folder, File file, String name, ItemKey owner, boolean deleteOnDone, boolean automatic) {
		super(service, folder, name, file, file.length(), owner, deleteOnDone, automatic);
	}

	@Override
	public final void abort() {
		super.abort();
		if (name != null) {
			try {
				Torrent remoteFile = folder.findTorrent(new FileName(name));
				if (remoteFile != null && !remoteFile.isPending()) {
					AccessChecker.discard(folder, remoteFile);
				}
			} catch (FlaggedException e) {
			} catch (InvalidFileNameException e) {
			} catch (FacadeBaseException e) {
			} catch (InterruptedException e) {
				// The interrupt flag is restored since abort() cannot throw it.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	protected final void doTransfer() throws InvalidFileNameException, FlaggedException, FileExistsException, IOException, InterruptedException,
			FacadeBaseException {
		FileName nameToUse = new FileName(name);
		Torrent remoteFile = folder.findTorrent(nameToUse);
		if (remoteFile != null) {
			// The existing file's key is recorded before refusing; run() reports this as a
			// name-exists failure without logging it.
			fileKey = remoteFile.getInfoHash();
			throw new FileExistsException(nameToUse);
		}

		try {
			remoteFile = folder.addFile(new FileResource(file), new FileName(name), transfer, false);
			// The file's own key (a device file's getPieceState is its folder's), so that onDone finds the file.
			fileKey = remoteFile.getInfoHash();
		} catch (FlaggedException e) {
			// An interrupt during the add arrives wrapped; any partial remote file that is not
			// pending is discarded before the interrupt is rethrown to run().
			if (e.getCause() != null && e.getCause() instanceof InterruptedException) {
				try {
					remoteFile = folder.findTorrent(nameToUse);
					if (remoteFile != null && !remoteFile.isPending()) {
						AccessChecker.discard(folder, remoteFile);
					}
				} catch (FlaggedException e2) {
				}
				throw (InterruptedException) e.getCause();
			}
			throw e;
		}

	}

	@Override
	public final boolean equals(Object o) {
		return o != null && o instanceof NewFileUploadJob && ((NewFileUploadJob) o).identity == identity;
	}

}
