/*
 * Resolves a file entry to a thumbnailer, or fails with ApiException.
 */
package app.lookup;

import files.FileEntry;
import image.resize.Thumbnailer;
import protocol.ApiException;

public interface FileLookup {
	Thumbnailer resolve(FileEntry fileEntry) throws ApiException;
}
