/*
 * Exception naming the affected file by its path and wrapping the underlying cause.
 */
package app.filecache;

import java.io.File;

import app.solrira.SolriraException;

public final class FileException extends SolriraException {


    public FileException(File file, Exception cause) {
        super(file.getPath(), cause);
    }
}
