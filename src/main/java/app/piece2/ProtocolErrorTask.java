/*
 * Fails a block request on the Downloader's queue with the connection error reported while
 * resolving its piece tree.
 */
package app.piece2;

import rpc.errors.ChainedIOException;

final class ProtocolErrorTask implements Runnable
{
	final TreeResponseCallback owner;
	private final BlockRequest request;
	private final ChainedIOException error;

	
	
	ProtocolErrorTask(
		TreeResponseCallback owner,
		BlockRequest request,
		ChainedIOException error
	)
	{
		this.owner = owner;
		this.request = request;
		this.error = error;
	}
	
	
	
	@Override
	public final void run()
	{
		request.fail(error);
	}
	
	
}
