/*
 * Receives the outcome of one piece-location lookup for a PieceDownload and forwards it to the
 * Downloader's queue as a task instead of acting directly: a permission and table become a
 * PieceReceivedTask, and either error kind becomes a DownloadFailedException handled by
 * IoFailureTask. Queuing matters because finishPeer asserts that it runs on the Downloader's own
 * thread.
 */
package app.piece2;

import app.piece.PieceDownloadPermission;
import app.piece.PieceHash;
import app.piece.PieceTable;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;
import visitor.PermissionVisitor;

final class DownloadCallback implements PermissionVisitor
{
	final Downloader downloader;
	private final PieceHash hash;
	private final PieceDownload peer;
	
	
	
	DownloadCallback(final Downloader downloader, PieceHash hash, PieceDownload peer)
	{
		this.downloader = downloader;
		this.hash = hash;
		this.peer = peer;
	}
	
	
	
	@Override
	public final void onProtocolError(RemoteException e)
	{
		fail(new DownloadFailedException(hash, e));
	}
	
	@Override
	public final void onConnectionError(ChainedIOException e)
	{
        fail(new DownloadFailedException(hash, e));
	}
	
	
	
	private void fail(final DownloadFailedException e)
	{
		downloader.submit(new IoFailureTask(this, peer, e));
	}
	
	
	
	@Override
	public final void visitPermission(final PieceDownloadPermission permission, final PieceTable table)
	{
        assert permission != null;
        assert table != null;
        downloader.submit(new PieceReceivedTask(this, peer, permission, table));
    }

}
