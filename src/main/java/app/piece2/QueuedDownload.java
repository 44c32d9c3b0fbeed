/*
 * Bundle for one queued block download; Downloader.process passes token, offset, range and data to
 * the BlockSender unchanged, along with a handler built for request.
 */
package app.piece2;

import app.block.Digest;
import app.block.ShardId;
import app.piece.PieceDownloadPermission;

/**
 * Data bag for block download requests, pending on the request queue.
 *
 */
class QueuedDownload
{
	public final BlockRequest request;
	public final Digest range;
	public final ShardId token;
	public final PieceDownloadPermission data;
	public final short offset;
	
	
	
	public QueuedDownload(BlockRequest request, Digest range,
			ShardId token, PieceDownloadPermission data, short offset)
	{
		// A queued download must carry a real token, never ShardId.NONE.
		assert token != ShardId.NONE;
		this.request = request;
		this.range = range;
		this.token = token;
		this.data = data;
		this.offset = offset;
	}
	

}
