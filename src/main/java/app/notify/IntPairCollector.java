/*
 * Blocking future for the two counts a CountCallback reports: signal waits and returns the first,
 * and resultOrThrow waits and returns the second.
 */
package app.notify;

import app.dispatch.CountCallback;
import net.talletra.ResultFuture;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class IntPairCollector extends ResultFuture<int[]> implements CountCallback
{
	@Override
	public final void onCount(int relQuery, int docQuery) {
		super.setValue(new int[] {relQuery, docQuery});
	}
	
	public final int signal() throws InterruptedException, ChainedIOException, RemoteException {
		return awaitResult()[0];
	}
	
	public final int resultOrThrow() throws InterruptedException, ChainedIOException, RemoteException {
		return awaitResult()[1];
	}
}
