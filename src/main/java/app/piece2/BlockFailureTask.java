/*
 * Runs on the Downloader's queue after a block request fails: marks the block failed on its
 * PieceDownload and asks it to queue more requests, ending the peer as not failed on
 * DownloadFailedException.
 */
package app.piece2;

import java.io.IOException;

final class BlockFailureTask implements Runnable
{
	final Downloader downloader;
	private final BlockRequest request;
	private final IOException error;
	
	
	
	BlockFailureTask(Downloader downloader, BlockRequest request, IOException error)
	{
		this.downloader = downloader;
		this.request = request;
		this.error = error;
	}
	
	
	
	@Override
	public final void run()
	{
		downloader.pending.release();
		if (request.isDone()) return;
		
		PieceDownload peer = request.getPeer();
		
		try
		{
			peer.failBlock(request, error);
			peer.requestBlocks(downloader.pending);
		}
		catch (PeerException e)
		{
			throw new RuntimeException(e);
		}
		catch (DownloadFailedException e)
		{
			downloader.finishPeer(peer, false);
		}
	}
}
