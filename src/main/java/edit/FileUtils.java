/*
 * Helpers for edited files: a cleanup that deletes a file or retries later while it is locked, and
 * a lock probe.
 */
package edit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public final class FileUtils {

	public static void scheduleCleanup(final File file) {
		new TempFileCleaner(file).run();
	}

	public static boolean isFileLocked(File f) {
		boolean fileLocked = false;
		try {
			RandomAccessFile raf = new RandomAccessFile(f, "rw"); // open for
			// read/write
			FileChannel fileChannel = raf.getChannel(); // get channel
			FileLock lock = null;
			try {
				// tryLock returns null when another process holds the lock, which leaves
				// fileLocked false; only an overlapping lock inside this JVM sets it true, and any
				// IOException also yields false.
				lock = fileChannel.tryLock();
			} catch (final OverlappingFileLockException e) {
				fileLocked = true;
			} finally {
				fileChannel.close();
				raf.close();
			}
			if (lock != null) {
				lock.release();
			}
		} catch (final IOException e) {
			fileLocked = false;
		}
		return fileLocked;
	}
}
