/*
 * Point-to-point request of type 44 with a hash key and a long, routed by the hash key. Its reply
 * is a ReminderPayload of upload items; handle calls onParts here, which wraps the array in a new
 * payload.
 */
package messages3;

import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.events2.PartsListener;
import hashing.Hash160;
import rpc.errors.RemoteException;
import upload.protocol.UploadItem;

import java.nio.ByteBuffer;

public class ReminderMessage extends BaseMessage implements PartsListener {

	public ReminderMessage(Hash160 hashkey1,long long2) {
		this.hashKey=hashkey1;
		this.value=long2;

	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buf) {
		return new ReminderPayload(buf);
	}
	@Override
	public final RemoteException readError(ByteBuffer buf) {
		return super.readError(buf);
	}

	@Override
	public final byte getType() {
		return 44;
	}
	@Override
	public final boolean isBroadcast() {
		return false;
	}

	@Override
	public final void onParts(UploadItem[] payload) {
		reminderPayload=new ReminderPayload(payload);
	}
	private Hash160 hashKey;
	private long value;
	@Override
	public final PartitionKey getKey() {
		return new PartitionKey(hashKey);
	}




	private ReminderPayload reminderPayload;
	
	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;
		// Hash key first, behind a 0/1 presence byte.
		if (hashKey==null) { buf.put((byte)0); }
		else { buf.put((byte)1); hashKey.writeTo(buf);}	
		// The long has no presence byte since a primitive is never null; it always follows the
		// hash key block.
		Serializer.writeLong(value,buf);
	}
	@Override
	public String toString() {
		String str=super.toString();
		{ str=str+"\t\thashkey1: "+hashKey+"\n"; 
	 }
		{ str=str+"\t\tlong2: "+value+"\n"; 
	 }
		return str;
	}
	

}
