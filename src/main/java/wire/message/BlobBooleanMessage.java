/*
 * A non-broadcast request of type 0, partitioned by its Piece. Its reply is decoded as a
 * BooleanMessageValue of type 1. When that reply's handle receives this object as a
 * BooleanCallback, onBooleanValue stores the flag here.
 */
package wire.message;

import request.BooleanCallback;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import blobs.Piece;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public class BlobBooleanMessage extends AbstractBlobMessage implements BooleanCallback {
	/**
	 * True when the JVM runs this class without assertions, so the null-buffer checks below fire
	 * only when assertions are enabled.
	 */
	static final boolean assertionsDisabled = !BlobBooleanMessage.class.desiredAssertionStatus();
	private BooleanMessageValue booleanValue;
	private Piece blobId;

	public BlobBooleanMessage(Piece paramBlobId) {
		super();
		blobId = paramBlobId;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buffer) {
		return new BooleanMessageValue(buffer);
	}

	@Override
	public final RemoteException readError(ByteBuffer buffer) {
		return super.readError(buffer);
	}

	@Override
	public final byte getType() {
		return 0;
	}

	@Override
	public final boolean isBroadcast() {
		return false;
	}

	@Override
	public final void onBooleanValue(boolean paramBoolean) {
		booleanValue = new BooleanMessageValue(paramBoolean);
	}

	@Override
	public final PartitionKey getKey() {
		// Routing uses a partition key built from the piece, so requests for the same piece share
		// a key.
		return new PartitionKey(blobId);
	}

	@Override
	public void toBytes(ByteBuffer paramByteBuffer) {
		super.toBytes(paramByteBuffer);
		if ((!assertionsDisabled) && (paramByteBuffer == null)) {
			throw new AssertionError();
		}
		// After the base fields comes a presence byte: 0 means there is no piece, and 1 means the
		// piece's own encoding follows.
		if (blobId == null) {
			paramByteBuffer.put((byte) 0);
		} else {
			paramByteBuffer.put((byte) 1);
			blobId.writeTo(paramByteBuffer);
		}
	}

	@Override
	public String toString() {
		String str = super.toString();
		str = str + "\t\tblobid1: " + blobId + "\n";
		return str;
	}
}
