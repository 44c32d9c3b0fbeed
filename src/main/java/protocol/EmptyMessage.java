/*
 * RemoteException subtype with no data of its own, built empty or from a buffer.
 */
package protocol;

import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public final class EmptyMessage extends RemoteException{

	public EmptyMessage(ByteBuffer buf) {
		super(buf);
	}

	public EmptyMessage() {
		super();
	}

	public final short getTypeId() {
		return 2403;
	}

}
