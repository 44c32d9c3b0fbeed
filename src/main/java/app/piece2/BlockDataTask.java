/*
 * Runs on the Downloader's queue to apply one received block to its PieceDownload, turning a hash
 * mismatch into a block failure and finishing the peer as failed when it throws PeerException.
 */
package app.piece2;

import app.block.Block;
import net.ixvatra.BlockHashMismatchException;

import java.io.IOException;

/**
 * Handles block data message processing for the downloader.
 *
 */
final class BlockDataTask implements Runnable
{
	final Downloader downloader;
	private final BlockRequest request;
	private final Block data;
	
	
	
	BlockDataTask(Downloader downloader, BlockRequest request, Block data)
	{
		this.downloader = downloader;
		this.request = request;
		this.data = data;
	}
	
	
	
	@Override
	public final void run()
	{
		// Released before the done check so the release happens even when the early return is
		// taken.
		downloader.pending.release();
		if (request.isDone()) return;
		PieceDownload peer = request.getPeer();
		
		try
		{
			try
			{
				peer.recordBlock(request, data);
			}
			catch (BlockHashMismatchException e)
			{
				peer.failBlock(request, (IOException) new IOException().initCause(e));
			}
			
			peer.finish();
		}
		catch (PeerException e)
		{			
			downloader.finishPeer(peer, true);
		}		
	}
}
