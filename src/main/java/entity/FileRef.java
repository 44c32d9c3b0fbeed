package entity;

import store.content.Content;

/**
 * A reference to file content kept in the local blob cache (a thumbnail or preview of an item):
 * the cache's key for it, as DiskCache#contains takes it.
 */
public final class FileRef {
	private final Content key;

	public FileRef(Content key) {
		this.key = key;
	}

	public Content getKey() {
		return key;
	}
}
