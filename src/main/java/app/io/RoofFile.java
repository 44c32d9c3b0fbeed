/*
 * Represents a file from the roof file I/O layer whose downloader is a FileExporter; both
 * readiness and type come from classifying the file name with FileTypes.
 */
package app.io;

import app.access.FileTypes;
import app.error.FlaggedException;

import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.FileIOInputStream;
import com.lanladex.roof.fileio.IFileIO;

import keystore.ItemStore;
import keystore.RoofItemKey;

import torrent.DownloadableTorrent;
import torrent.FileDownloader;

public final class RoofFile extends RoofItem implements DownloadableTorrent {
	/**
	 * Chunk size for each read in FileExporter, equal to the largest read FileIOInputStream
	 * allows.
	 */
	final static int readSize = FileIOInputStream.MAX_READ_SIZE;

	@Override
	public final FileDownloader getDownloader() {
        // Each call returns a new exporter.
        return createExporter();
    }

	public RoofFile(final IFileIO ramObject,
			final FileAttributes attrs, final RoofItemKey fileKey,
			final RoofItemKey parentKey,
			final ItemStore folderData) {
		super(ramObject, attrs, fileKey, parentKey,
				folderData );
	}

	public final FileDownloader createExporter() {
		return new FileExporter(this);
	}

	@Override
	public final boolean isReady() throws FlaggedException {
		final byte type = FileTypes.typeOf(getFileName());
        // The file counts as ready only when its name classifies as type 1 or 2.
        return 2 == type || 1 == type;
	}

	@Override
    public final void awaitReady(int hashCode) {
        // Nothing to do.
    }
	
	@Override
	public final byte getType() throws FlaggedException {
		return FileTypes.typeOf(getFileName());
	}


}
