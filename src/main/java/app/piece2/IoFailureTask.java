/*
 * Handles a failed location lookup on the Downloader's queue: passes the error to the peer's
 * abortAll, then finishes the peer with failed set to false.
 */
package app.piece2;

final class IoFailureTask implements Runnable
{
	final DownloadCallback callback;
	private final PieceDownload peer;
	private final DownloadFailedException error;
	
	
	
	IoFailureTask(final DownloadCallback callback, PieceDownload peer, DownloadFailedException error)
	{
		this.callback = callback;
		this.peer = peer;
		this.error = error;
	}
	
	
	
	@Override
	public final void run()
	{
        peer.abortAll(error);
		callback.downloader.finishPeer(peer, false);
	}
}
