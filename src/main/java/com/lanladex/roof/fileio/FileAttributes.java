package com.lanladex.roof.fileio;

/**
 * An entry of a device volume. Dates are in seconds since the epoch.
 */
public class FileAttributes {

	public String id;
	public String name;
	public FileType type;
	public long fileSize;
	public long creationDate;
	public long modificationDate;

	public FileAttributes() {
	}

	public final String getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final FileType getType() {
		return type;
	}

	public final long getFileSize() {
		return fileSize;
	}

	public final long getCreationDate() {
		return creationDate;
	}

	public final long getModificationDate() {
		return modificationDate;
	}
}
