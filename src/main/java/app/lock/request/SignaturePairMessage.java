package app.lock.request;

import rpc.errors.RemoteException;

/**
 * Error 2411: the signer and the user of a request's signature do not belong together.
 */
public class SignaturePairMessage extends RemoteException {

	public SignaturePairMessage() {
	}

	@Override
	public final short getSize() {
		return 2411;
	}
}
