/*
 * Given a file entry and an extension, yields Extras or throws IOException.
 */
package app.lookup;

import files.FileEntry;
import media.extras.Extras;

import java.io.IOException;

public interface StreamOpener {
	Extras openStream(FileEntry fileEntry, String extension) throws IOException;
}
