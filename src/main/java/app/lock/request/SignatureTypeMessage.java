package app.lock.request;

import java.nio.ByteBuffer;

import rpc.errors.RemoteException;

/**
 * Error 2401: the server refused the signature that came with a request.
 */
public final class SignatureTypeMessage extends RemoteException {

	public SignatureTypeMessage() {
	}

	public SignatureTypeMessage(ByteBuffer buf) {
		super(buf);
	}

	@Override
	public final short getTypeId() {
		return 2401;
	}
}
