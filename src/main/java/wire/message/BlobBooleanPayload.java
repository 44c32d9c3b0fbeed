/*
 * A broadcast request of type 28, partitioned by its Piece. Its reply is decoded as a
 * BooleanPayloadValue of type 29. When that reply's handle receives this object as a FlagCallback,
 * onToggle stores the flag here.
 */
package wire.message;

import request.FlagCallback;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import blobs.Piece;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public class BlobBooleanPayload extends AbstractBlobMessage implements FlagCallback {
	/**
	 * True when assertions are off for this class, which skips the null-buffer check in toBytes.
	 */
	static final boolean assertionsDisabled = !BlobBooleanPayload.class.desiredAssertionStatus();
	private BooleanPayloadValue booleanValue;
	private Piece blobId;

	public BlobBooleanPayload(Piece paramBlobId) {
		super();
		blobId = paramBlobId;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buffer) {
		return new BooleanPayloadValue(buffer);
	}

	@Override
	public final RemoteException readError(ByteBuffer buffer) {
		return super.readError(buffer);
	}

	@Override
	public final byte getType() {
		return 28;
	}

	@Override
	public final boolean isBroadcast() {
		return true;
	}

	@Override
	public final void onToggle(boolean paramBoolean) {
		booleanValue = new BooleanPayloadValue(paramBoolean);
	}

	@Override
	public final PartitionKey getKey() {
		// Routing uses a partition key built from the piece, so messages for the same piece share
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
