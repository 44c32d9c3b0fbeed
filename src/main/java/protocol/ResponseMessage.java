/*
 * Remote message with only an optional text and its own fixed type id.
 */
package protocol;

import rpc.errors.RemoteException;

public final class ResponseMessage extends RemoteException {
	public ResponseMessage() {
	}

	public ResponseMessage(String message) {
		super(message);
	}


	public final short getTypeId() {
		return 2405;
	}

}
