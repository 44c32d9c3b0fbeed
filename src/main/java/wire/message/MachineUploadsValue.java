/*
 * A reply of type 21, decoded by UploadRequest, that carries an optional UploadPage; handle passes
 * the page to a ChunkCallback's elementUpdated.
 */
package wire.message;

import request.ChunkCallback;
import app.upload.UploadPage;
import java.nio.ByteBuffer;
import serialization.ObjectSerializer;

public class MachineUploadsValue extends AbstractSerializableMessage {
	static final boolean assertionsDisabled = !MachineUploadsValue.class.desiredAssertionStatus();
	private UploadPage machineUploads;

	public MachineUploadsValue(UploadPage paramUploadPage) {
		super();
		machineUploads = paramUploadPage;
	}

	@Override
	public final void handle(Object paramObject) {
		// Class.cast throws ClassCastException when the target is not a ChunkCallback.
		ChunkCallback.class.cast(paramObject).elementUpdated(machineUploads);
	}

	@Override
	public final byte getType() {
		return 21;
	}

	public MachineUploadsValue(ByteBuffer paramByteBuffer) {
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
