/*
 * A broadcast request of type 20 carrying an upload token, a partition key and an int index. Its
 * reply is decoded as a MachineUploadsValue of type 21, whose handle passes the page back through
 * elementUpdated. The partition key given at construction also decides routing through getKey.
 */
package wire.message;

import request.ChunkCallback;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.upload.UploadPage;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;
import upload.UploadToken;

public class UploadRequest extends AbstractBlobMessage implements ChunkCallback {
	static final boolean assertionsDisabled = !UploadRequest.class.desiredAssertionStatus();
	private MachineUploadsValue machineUploadsValue;
	private UploadToken uploadToken;
	private PartitionKey partitioningKey;
	private int index;

	public UploadRequest(UploadToken paramUploadToken, PartitionKey paramPartitioningKey, int paramInt) {
		super();
		uploadToken = paramUploadToken;
		partitioningKey = paramPartitioningKey;
		index = paramInt;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buffer) {
		return new MachineUploadsValue(buffer);
	}

	@Override
	public final RemoteException readError(ByteBuffer buffer) {
		return super.readError(buffer);
	}

	@Override
	public final byte getType() {
		return 20;
	}

	@Override
	public final boolean isBroadcast() {
		return true;
	}

	@Override
	public final void elementUpdated(UploadPage paramUploadPage) {
		// Stores the reply's page wrapped in a new MachineUploadsValue.
		machineUploadsValue = new MachineUploadsValue(paramUploadPage);
	}

	@Override
	public final PartitionKey getKey() {
		// Returns a new PartitionKey built from the stored one, not the stored instance itself.
		return new PartitionKey(partitioningKey);
	}

	@Override
	public void toBytes(ByteBuffer paramByteBuffer) {
		super.toBytes(paramByteBuffer);
		if ((!assertionsDisabled) && (paramByteBuffer == null)) {
			throw new AssertionError();
		}
		// The wire order is index, then key, then token, and each object is preceded by a presence
		// byte (0 for absent, 1 for present); a decoder must read the fields in the same order.
		Serializer.writeInt(index, paramByteBuffer);
		if (partitioningKey == null) {
			paramByteBuffer.put((byte) 0);
		} else {
			paramByteBuffer.put((byte) 1);
			partitioningKey.write(paramByteBuffer);
		}
		if (uploadToken == null) {
			paramByteBuffer.put((byte) 0);
		} else {
			paramByteBuffer.put((byte) 1);
			uploadToken.write(paramByteBuffer);
		}
	}

	@Override
	public String toString() {
		// The lines follow the wire order of the fields.
		String str = super.toString();
		str = str + "\t\tint3: " + index + "\n";
		str = str + "\t\tpartitioningkey2: " + partitioningKey + "\n";
		str = str + "\t\tuploadtoken1: " + uploadToken + "\n";
		return str;
	}
}
