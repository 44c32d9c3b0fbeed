/*
 * Fails a block request on the Downloader's queue after the tree lookup reported a
 * RemoteException, wrapping it as the cause of a plain IOException so it fits fail(IOException).
 */
package app.piece2;

import rpc.errors.RemoteException;

import java.io.IOException;

final class IoErrorTask implements Runnable
{
	final TreeResponseCallback owner;
private final BlockRequest request;
private final RemoteException error;
	
	
	
	IoErrorTask(
			TreeResponseCallback owner,
			BlockRequest request,
			RemoteException error)
	{
		this.owner = owner;
		this.request = request;
		this.error = error;
	}
	
	
	
	@Override
	public final void run()
	{
		request.fail((IOException) new IOException().initCause(error));
	}
}
