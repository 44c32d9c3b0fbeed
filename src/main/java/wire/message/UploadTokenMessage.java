/*
 * A broadcast request of type 16 carrying an optional UploadToken. Its reply is decoded as an
 * UploadTokenValue of type 17, and elementUpdated wraps the page it receives in a new
 * UploadTokenValue.
 */
package wire.message;

import request.ChunkListener;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.upload.UploadPage;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;
import upload.UploadToken;

public class UploadTokenMessage extends AbstractBlobMessage implements ChunkListener {
	static final boolean assertionsDisabled = !UploadTokenMessage.class.desiredAssertionStatus();
	/**
	 * Set only by elementUpdated, and always to an UploadTokenValue.
	 */
	private UploadTokenValue machineUploadsValue;
	private UploadToken uploadToken;

	public UploadTokenMessage(UploadToken paramUploadToken) {
		super();
		uploadToken = paramUploadToken;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buffer) {
		return new UploadTokenValue(buffer);
	}

	@Override
	public final RemoteException readError(ByteBuffer buffer) {
		return super.readError(buffer);
	}

	@Override
	public final byte getType() {
		return 16;
	}

	@Override
	public final boolean isBroadcast() {
		return true;
	}

	@Override
	public final void elementUpdated(UploadPage paramUploadPage) {
		machineUploadsValue = new UploadTokenValue(paramUploadPage);
	}

	@Override
	public final PartitionKey getKey() {
		// Every message of this class uses the same fixed PartitionKey.ZERO, whatever its token.
		return PartitionKey.ZERO;
	}

	@Override
	public void toBytes(ByteBuffer paramByteBuffer) {
		super.toBytes(paramByteBuffer);
		if ((!assertionsDisabled) && (paramByteBuffer == null)) {
			throw new AssertionError();
		}
		// After the base fields comes a presence byte: 0 means there is no token, and 1 means the
		// token's own encoding follows.
		if (uploadToken == null) {
			paramByteBuffer.put((byte) 0);
		} else {
			paramByteBuffer.put((byte) 1);
			uploadToken.write(paramByteBuffer);
		}
	}

	@Override
	public String toString() {
		String str = super.toString();
		str = str + "\t\tuploadtoken1: " + uploadToken + "\n";
		return str;
	}
}
