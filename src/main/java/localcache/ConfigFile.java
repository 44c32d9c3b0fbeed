/*
 * Loads the cache's byte limit from a "Config" file in the given directory, falling back to a
 * built-in limit when the file can't be read or doesn't start with code 1.
 */
package localcache;

import flags.Flags;

import app.upload2.UploadManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ConfigFile {
    private static final Logger log = LoggerFactory.getLogger(ConfigFile.class);

    private final File file;
    private long maxBytes;
    private long reservedBytes;
    private long freeBytes;

    public ConfigFile(File path) {
        file = new File(path, "Config");
        try {
            DataInputStream s = new DataInputStream(new FileInputStream(file));
            try {
                byte code = s.readByte();
                if (code != 1) {
                    log.warn("Strange data: " + code + " in " + file.getPath() + ", " + file.length());
                    throw new IOException();
                }
                // After the code byte comes a long that is read and discarded, then maxBytes,
                // freeBytes and reservedBytes as longs.
                s.readLong();
                maxBytes = s.readLong();
                freeBytes = s.readLong();
                reservedBytes = s.readLong();
            } finally {
                s.close();
            }
        } catch(IOException e) {
            // Any read failure, including a missing file or a wrong code, lands here and
            // overwrites maxBytes. With no active upload session the limit is 1 GiB (1 << 30) in
            // slow mode or 5 GiB otherwise, and with a session it is 100 GiB.
            if (UploadManager.activeSession == null)
                maxBytes = (Flags.slowMode ? 1L : 5L) << 10 << 10 << 10;
            else
                maxBytes = 100L<<30;
        }
    }

    public long getMaxBytes() {
    	return maxBytes;	
    }

}
