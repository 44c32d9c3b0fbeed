/*
 * Torrent that reports readiness and supplies a FileDownloader for its content.
 */
package torrent;

import app.error.FlaggedException;

public interface DownloadableTorrent extends Torrent
{
	public boolean isReady() throws FlaggedException;
	
	FileDownloader getDownloader();
}
