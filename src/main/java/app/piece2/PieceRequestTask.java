/*
 * Moves the start of a block read onto the Downloader's queue, so scheduleBlock runs on the worker
 * thread after readBlock has already returned the request to its caller.
 */
package app.piece2;

import app.cache.segment.PieceSource;

final class PieceRequestTask implements Runnable
{
	final Downloader downloader;
	private final PieceSource tree;
	private final int index;
	private final BlockRequest request;
	private final Exception trace;
	
	
	
	PieceRequestTask(Downloader downloader, PieceSource tree, int index, BlockRequest request, Exception trace)
	{
		this.downloader = downloader;
		this.tree = tree;
		this.index = index;
		this.request = request;
		this.trace = trace;
	}
	
	
	
	@Override
	public final void run()
	{
		Downloader.scheduleBlock(downloader, tree, index, request, trace);
	}
}
