/*
 * A reply of type 17, decoded by UploadTokenMessage, that carries an optional UploadPage; handle
 * passes the page to a ChunkListener's elementUpdated.
 */
package wire.message;

import request.ChunkListener;
import app.upload.UploadPage;
import java.nio.ByteBuffer;
import serialization.ObjectSerializer;

public class UploadTokenValue extends AbstractSerializableMessage {
	static final boolean assertionsDisabled = !UploadTokenValue.class.desiredAssertionStatus();
	private UploadPage machineUploads;

	public UploadTokenValue(UploadPage paramUploadPage) {
		super();
		machineUploads = paramUploadPage;
	}

	@Override
	public final void handle(Object paramObject) {
		// Class.cast throws ClassCastException when the target is not a ChunkListener.
		ChunkListener.class.cast(paramObject).elementUpdated(machineUploads);
	}

	@Override
	public final byte getType() {
		return 17;
	}

	public UploadTokenValue(ByteBuffer paramByteBuffer) {
		super(paramByteBuffer);
		if ((!assertionsDisabled) && (paramByteBuffer == null)) {
			throw new AssertionError();
		}
		// Reads one presence byte: 0 means there is no page; otherwise ObjectSerializer reads the
		// page that toBytes wrote with the page's own toBytes.
		if (paramByteBuffer.get() == 0) {
			machineUploads = null;
		} else {
			machineUploads = (UploadPage) ObjectSerializer.readObject(paramByteBuffer);
		}
	}

	@Override
	public void toBytes(ByteBuffer paramByteBuffer) {
		super.toBytes(paramByteBuffer);
		if ((!assertionsDisabled) && (paramByteBuffer == null)) {
			throw new AssertionError();
		}
		// Writes the base fields, then 0 for a null page or 1 followed by the page, in the order
		// the reading constructor expects.
		if (machineUploads == null) {
			paramByteBuffer.put((byte) 0);
		} else {
			paramByteBuffer.put((byte) 1);
			machineUploads.toBytes(paramByteBuffer);
		}
	}

	@Override
	public String toString() {
		String str = super.toString();
		str = str + "\t\tmachineuploads0: " + machineUploads + "\n";
		return str;
	}
}
