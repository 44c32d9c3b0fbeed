package codec;

import rpc.errors.RemoteException;

public final class SimpleMessage extends RemoteException {
	
	@Override
	public final boolean isRetryable() {
		return true;
	}

	@Override
	public final short getSize() {
		return (short)2400;
	}
}
