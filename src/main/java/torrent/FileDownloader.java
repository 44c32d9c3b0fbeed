/*
 * Retrieves a torrent's content, either as an InputStream or by writing it to a destination File,
 * with a TaskObserver and a forceOverwrite flag passed in.
 */
package torrent;

import app.access.FileName;
import app.error.FlaggedException;
import app.events.TaskObserver;
import app.fault.AbortException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface FileDownloader 
{
	InputStream openStream() throws FlaggedException, IOException;

	File download(File dst, FileName n, boolean forceOverwrite, TaskObserver obs) throws IOException, InterruptedException, AbortException;
}
