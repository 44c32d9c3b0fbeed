/*
 * Applies a received download permission and piece table to its PieceDownload on the Downloader's
 * queue and lets it queue block requests; a DownloadFailedException finishes the peer as not
 * failed, a PeerException as failed.
 */
package app.piece2;

import app.piece.PieceDownloadPermission;
import app.piece.PieceTable;

final class PieceReceivedTask implements Runnable
{
	final DownloadCallback callback;
	private final PieceDownload peer;
	private final PieceDownloadPermission data;
	private final PieceTable proof;
	
	
	
	PieceReceivedTask(final DownloadCallback callback, PieceDownload peer, PieceDownloadPermission data, PieceTable proof)
	{
		this.callback = callback;
		this.peer = peer;
		this.data = data;
		this.proof = proof;
	}
	
	
	
	@Override
	public final void run()
	{
		try
		{
			peer.setSources(data, proof);
			peer.requestBlocks(callback.downloader.pending);
		}
		catch (DownloadFailedException e)
		{
			callback.downloader.finishPeer(peer, false);
		}
		catch (PeerException e)
		{
			callback.downloader.finishPeer(peer, true);
		}
	}
}
