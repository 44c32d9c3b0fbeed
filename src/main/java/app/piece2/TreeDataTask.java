/*
 * Resumes a block read on the Downloader's queue once its piece tree has been resolved, calling
 * scheduleBlock again with the original block id and creation trace; the assert checks that the
 * source now resolves to the delivered node.
 */
package app.piece2;

import blobs.Blob;
import app.cache.segment.PieceSource;

final class TreeDataTask implements Runnable
{
	final TreeResponseCallback owner;
	private final PieceSource tree;
private final Blob treeNode;
	private final int index;
	private final BlockRequest request;
	private final Exception trace;
	
	
	
	TreeDataTask(
			TreeResponseCallback owner,
			PieceSource tree,
			Blob treeNode,
			int index,
			BlockRequest request,
			Exception trace)
	{
		this.owner = owner;
		this.tree = tree;
		this.treeNode = treeNode;
		this.index = index;
		this.request = request;
		this.trace = trace;
	}
	
	
	
	@Override
	public final void run()
	{
		assert tree.getResolved() == treeNode;
		Downloader.scheduleBlock(owner.owner, tree, index, request, trace);
	}
}
