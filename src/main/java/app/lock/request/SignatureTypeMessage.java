package app.lock.request;

import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

/**
 * Error 2401: the server did not accept the request's signature.
 */
public class SignatureTypeMessage extends RemoteException {

	public SignatureTypeMessage() {
	}

	public SignatureTypeMessage(ByteBuffer buf) {
		super(buf);
	}

	@Override
	public final short getSize() {
		return 2401;
	}
}
