/*
 * Waits for one piece tree on behalf of a single block request and turns each outcome into a task
 * on the Downloader's queue: a delivered tree becomes a TreeDataTask, which reschedules the block,
 * and a protocol or connection error becomes a task that fails the request.
 */
package app.piece2;

import blobs.Blob;
import app.cache.segment.PieceSource;
import request.BlobCallback;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class TreeResponseCallback implements BlobCallback
{
	final Downloader owner;
	private final BlockRequest request;
	private final PieceSource tree;
	private final int index;
	private final Exception trace;
	
	
	
	TreeResponseCallback(
			Downloader owner,
			BlockRequest request,
			PieceSource tree,
			int index,
			Exception trace)
	{
		this.owner = owner;
		this.request = request;
		this.tree = tree;
		this.index = index;
		this.trace = trace;
	}
	
	
	
	@Override
	public final void onProtocolError(RemoteException error)
	{
		owner.submit(new IoErrorTask(this, request, error));
	}
	
	@Override
	public final void onConnectionError(ChainedIOException e)
	{
		owner.submit(new ProtocolErrorTask(this, request, e));
	}
	
	
	
	@Override
	public final void elementUpdated(Blob tree)
	{
		owner.submit(new TreeDataTask(this, this.tree, tree, index, request, trace));
	}
}
