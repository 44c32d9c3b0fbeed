package thumbnails;

import app.domain.DomainApplication;
import app.entity2.VersionedEntry;
import app.error.FlaggedException;
import app.item.FileContent;
import app.item.PreviewItem;
import download.RemoteFileInputStream;
import files.FileEntry;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

/**
 * An item's current content as a file for the thumbnailer: its name, size and time, and a stream
 * of its bytes.
 */
public final class LookupCallback implements FileEntry {

	private final PreviewItem item;

	public LookupCallback(PreviewItem item) {
		this.item = item;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	@SneakyThrows(FlaggedException.class)
	public String getPath() {
		try {
			return item.getPath().toString();
		} catch (FlaggedException e) {
			return item.getNameText(true);
		}
	}

	@Override
	@SneakyThrows(FlaggedException.class)
	public String getName() {
		return item.getNameText(true);
	}

	@Override
	@SneakyThrows(FlaggedException.class)
	public long getLength() {
		return item.getSizeInBytes();
	}

	@Override
	@SneakyThrows(FlaggedException.class)
	public long getLastModified() {
		return item.getModifiedTime();
	}

	@Override
	@SneakyThrows(FlaggedException.class)
	public InputStream openStream() throws IOException {
		VersionedEntry version = item.getEntry();
		FileContent content = new FileContent(item, version.getCurrentRef(), version.getGeneration(),
				DomainApplication.getCache().getStore());
		return new RemoteFileInputStream(content, false);
	}
}
