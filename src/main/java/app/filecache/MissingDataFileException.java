/*
 * Reports a missing segment file. The message lists every file in its directory with name, length
 * and modification time, plus the total size, to help diagnose the loss.
 */
package app.filecache;

import java.io.File;

import app.solrira.SolriraException;

public final class MissingDataFileException extends SolriraException {


    public MissingDataFileException(File file, Exception cause) {
        super("Data file " + file.getName() + " missing in " + file.getParent()
                + ", listing existing files:\n" + describeDirectory(file.getParentFile()),
                cause
        );
    }


    /**
     * `listFiles` yields null when the path is not a readable directory, which gives "No files".
     * Otherwise the output looks like "2 files\n" followed by one tab-separated line per file and
     * "Total size: N".
     */
    private static String describeDirectory(File path) {
        File[] files = path.listFiles();
        String result = "";
        long size = 0;
        if (files != null) {
            result += files.length + " files\n";
            for (File file : files) {
                size += file.length();
                result += file.getName() + "\t" + file.length() + "\t" + file.lastModified() + "\n";
            }
            result += "Total size: " + size;
        } else {
            result += "No files";
        }
        return result;
    }
}
