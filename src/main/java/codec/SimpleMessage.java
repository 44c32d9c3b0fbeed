/*
 * A RemoteException that reports itself retryable, under type id 2400, the id MessageFactory maps
 * to it.
 */
package codec;

import rpc.errors.RemoteException;

public final class SimpleMessage extends RemoteException {
	
	@Override
	public final boolean isRetryable() {
		return true;
	}

	@Override
	public final short getTypeId() {
		return (short)2400;
	}
}
