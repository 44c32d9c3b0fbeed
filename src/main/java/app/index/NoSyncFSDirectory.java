/*
 * Lucene SimpleFSDirectory that StampedIndex uses for its on-disk index directories, overriding
 * sync with an empty body.
 */
package app.index;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.SimpleFSDirectory;

public final class NoSyncFSDirectory extends SimpleFSDirectory {
	public NoSyncFSDirectory(final File path) throws IOException {
		super(path);
	}

	// files are not synced to disk
	public void sync(final String name) {
	}
}
