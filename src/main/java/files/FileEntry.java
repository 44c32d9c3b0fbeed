package files;

import java.io.IOException;
import java.io.InputStream;

/**
 * One file or directory entry; its content is read through openStream.
 */
public interface FileEntry {
	boolean isDirectory() ;
	String getPath();
	String getName();
	long getLength();
	long getLastModified();
	InputStream openStream() throws IOException;
}
