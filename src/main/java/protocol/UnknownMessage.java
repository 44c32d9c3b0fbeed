package protocol;

import rpc.errors.RemoteException;

/**
 * Only the implicit no-arg constructor exists; getTypeId is fixed at 2407.
 */
public final class UnknownMessage extends RemoteException {
	public final short getTypeId() {
		return 2407;
	}

}
