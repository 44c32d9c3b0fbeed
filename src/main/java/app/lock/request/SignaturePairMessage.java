package app.lock.request;

import rpc.errors.RemoteException;

/**
 * Error 2411: the two signatures of a request do not belong together.
 */
public final class SignaturePairMessage extends RemoteException {

	@Override
	public final short getTypeId() {
		return 2411;
	}
}
