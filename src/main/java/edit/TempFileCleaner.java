package edit;

import com.lanladex.android.GlobalFlags;

import pool.TaskExecutor;

import java.io.File;

final class TempFileCleaner implements Runnable {

	private final File file;

	public TempFileCleaner(File file) {
		this.file = file;
	}

	@Override
	public final void run() {
		if (FileUtils.isFileLocked(file)) {
			// if file is locked reschedule the cleanup for 2 minutes
			if (GlobalFlags.debuggable) {
				String message = "file is in use, re-scheduling cleanup for "
						+ file.getAbsolutePath();
			}
			// 2 * 60 * 1000 = 120000 ms. This retries as long as the file stays locked.
			TaskExecutor.instance.submitAfter(2L * 60L * 1000, this);
		} else {
			if (GlobalFlags.debuggable) {
				String message = "REMOVE temp file = " + file;
			}
			if (!file.delete()) {
				// if the delete fails, mark the file as deleteOnExit
				if (GlobalFlags.debuggable) {
					String message = "file was not removed, remove on exit, file="
							+ file;
				}
				// Deletion is left to the JVM's normal exit.
				file.deleteOnExit();
			}
		}
	}
}
