/*
 * Wraps a file item as a downloadable torrent: the native item is cast to PreviewItem, its content
 * supplies the downloader and its isImage flag answers isReady. Lombok rethrows FlaggedException
 * unchecked.
 */
package app.io;

import app.error.FlaggedException;
import app.item.PreviewItem;
import app.wrapper.ItemWrapper;
import lombok.SneakyThrows;
import torrent.DownloadableTorrent;
import torrent.FileDownloader;

public final class FileEntry extends RemoteNode implements DownloadableTorrent {

	public FileEntry(final ItemWrapper wrapper) {
		super(wrapper);
	}

	public final PreviewItem getFile() {
		return (PreviewItem) super.getNative();
	}

	@SneakyThrows(FlaggedException.class)
	@Override
	public final FileDownloader getDownloader() {
		return getFile().getContent();
	}

	@SneakyThrows(FlaggedException.class)
	@Override
	public final boolean isReady() {
		return getFile().isImage();
	}

}
