/*
 * Stands in for a received exception whose type code no factory matches. It keeps the code and the
 * raw custom-data bytes, so it can write them back out unchanged.
 */
package rpc.errors;

import java.nio.ByteBuffer;

/** placeholder for received exceptions we don't know how to handle */
public final class GenericRemoteException extends RemoteException {
	private short code;
	private byte[] payload;

	GenericRemoteException(short code) {
		this.code = code;
	}

	@Override
	public final void readCustomData(ByteBuffer buffer, int size) {
		// The size excludes the 4-byte length prefix. readFrom also caps the limit, so get fills
		// the array exactly.
		payload = new byte[size];
		buffer.get(payload);
	}

	@Override
	public final void writeCustomData(ByteBuffer wa) {
		wa.put(payload);
	}

	@Override
	public final short getTypeId() {
		return code;
	}
}
