package app.codec2;

import app.resources.Messages;
import java.io.File;
import java.io.FileFilter;
import protocol.BaseRuntimeException;

public class FileUtil {

    /**
     * Deletes the given file or directory, recursing into the children accepted by the filter.
     */
    public static void deleteMatching(File dir, FileFilter fileFilter) {

        // The filter applies only to children. The given file itself is always deleted if it
        // exists, and failed deletes are ignored.
        if (dir.exists()) {
            File[] files = dir.listFiles(fileFilter);

            if (files != null) {
                for (File f : files) {
                    deleteMatching(f, fileFilter);
                }
            }

            dir.delete();
        }
    }

    /**
     * Deletes the files and directories starting at the given node
     */
    public static boolean deleteTree(File f) {

        // A missing file counts as success. Deletion stops at the first failure and returns false,
        // which can leave a partly deleted tree.
        boolean success = true;

        if (f.exists()) {
            File[] childs = f.listFiles();

            if (childs != null) {
                for (File child : childs) {
                    success = deleteTree(child);
                    if (!success) {
                        break;
                    }
                }
            }

            if (success) {
                success = f.delete();
            }
        }

        return success;
    }

    /**
     * Creates the indicated directory, if necessary.
     */
    public static File ensureDirectory(File dir) throws BufferFormatException {

        if (!dir.exists()) {
            // The mkdirs result is ignored and existence is re-checked instead. This also accepts
            // a directory created by someone else in the meantime.
            dir.mkdirs();
            if (!dir.exists()) {
                throw new BufferFormatException(Messages.translate("Error.FileUtil.AccessA", dir.getAbsolutePath()));
            }
            assert dir.exists() : dir;
        } else if (!dir.isDirectory()) {
            throw new BufferFormatException(Messages.translate("Error.FileUtil.NoDirectory", dir.getAbsolutePath()));
        }

        return dir;
    }

    /**
     * Renames the file, retrying for a while if the rename fails.
     *
     * @param from the file to be renamed
     * @param to the new name of the file
     * @param timeout_ms how much time to retry for
     */
    public static void renameWithRetry(File from, File to, int timeout_ms) throws InterruptedException {

        // These preconditions are checked only when assertions are enabled.
        assert from.getAbsoluteFile().getParentFile().equals(to.getAbsoluteFile().getParentFile());
        assert from.exists();
        assert !to.exists();

        for (int count = 0; ; ) {
            count++;

            if (from.renameTo(to)) {
                return;
            }

            // Each failure sleeps 500 ms and takes that from the budget. For example, a timeout of
            // 1200 gives tries at 0, 500, 1000 and 1500 ms, then throws with tries: 4. A timeout
            // of 0 or less gives exactly one try.
            if (timeout_ms > 0) {
                Thread.sleep(500);
                timeout_ms -= 500;
            } else {
                throw new BaseRuntimeException(
                        "Could not rename " + from.getAbsolutePath() + " to " + to.getName() + " (exists: " + to.exists()
                                + ", tries: " + count + ')');
            }
        }
    }

    /**
     * @return true if local file most likely agrees with server copy. This is based only on the length and the
     *    last-modified date.
     */
    public static boolean isUpToDate(File f, long remoteLength, long remoteLastModified) {

        boolean upToDate = false;

        if (f.exists()) {
            long localLength = f.length();
            long localLastModified = f.lastModified();

            upToDate = localLength == remoteLength
                    // last modified times mightn't agree exactly, since different systems have different
                    // resolutions; use the coarser resolution as a tolerance
                    && Math.abs(localLastModified - remoteLastModified) <= Math.max(
                    timestampGranularity(localLastModified), timestampGranularity(remoteLastModified));
        }

        return upToDate;
    }

    private static int timestampGranularity(long timestamp_ms) {

        // A timestamp on an even 2 s boundary is taken as 2 s resolution, one on a whole second as
        // 1 s, and anything else as 1 ms. For example, 4000 gives 2000, 3000 gives 1000 and 3001
        // gives 1.
        return timestamp_ms % 2000 == 0 ? 2000 : timestamp_ms % 1000 == 0 ? 1000 : 1;
    }
}
