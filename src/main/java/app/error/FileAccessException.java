/*
 * An IOException, created without a message, that keeps the file the failed access concerned.
 */
package app.error;

import java.io.File;
import java.io.IOException;

public final class FileAccessException extends IOException {
    private File file;

    public FileAccessException(File location) {
        super();

        file = location;
    }
}
