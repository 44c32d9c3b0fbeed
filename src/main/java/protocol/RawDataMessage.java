/*
 * Remote message carrying an opaque byte payload encoded as a version byte, a four-byte length and
 * the bytes.
 */
package protocol;

import serialization.ObjectSerializer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public class RawDataMessage extends RemoteException {
	public static final ObjectSerializer CODEC;
	public byte[] payload;

	static {
		CODEC = new ObjectSerializer();

	}

	public RawDataMessage(ByteBuffer buf) {
		super(buf);
	}

	public RawDataMessage() {
	}

	public void readCustomData(ByteBuffer buf, int version) {
		int readVersion = buf.get();
		// The assert runs only with assertions enabled; otherwise any version byte is accepted.
		assert (readVersion == 1) : ("expected version 1 but found " + readVersion);
		int len = buf.getInt();
		// Rejects a negative length or one above the bytes left before allocating, e.g. length 8
		// with 5 remaining throws.
		if (len < 0 || len > buf.remaining())
			throw new BufferUnderflowException();
		this.payload = new byte[len];
		buf.get(this.payload);
	}

	public void writeCustomData(ByteBuffer buf) {
		buf.put((byte) 1);
		buf.putInt(this.payload.length);
		buf.put(this.payload);
	}

	public short getTypeId() {
		return 2404;
	}

}
