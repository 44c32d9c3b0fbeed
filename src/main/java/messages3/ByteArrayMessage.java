/*
 * Broadcast request of type 22 carrying a hash key and a byte array, partitioned by the key. Its
 * reply is an empty TriggerPayload; handling it calls onDone, which stores a fresh TriggerPayload
 * here.
 */
package messages3;

import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.events2.DoneListener;
import hashing.Hash160;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class ByteArrayMessage extends BaseMessage implements DoneListener {

	public ByteArrayMessage(Hash160 hashkey1,byte[] byte2) {
		this.hashKey=hashkey1;
		this.data=byte2;

	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buf) {
		return new TriggerPayload(buf);
	}
	@Override
	public final RemoteException readError(ByteBuffer buf) {
		return super.readError(buf);
	}

	@Override
	public final byte getType() {
		return 22;
	}
	@Override
	public final boolean isBroadcast() {
		return true;
	}

	@Override
	public final void onDone() {
		triggerPayload=new TriggerPayload();
	}
	private Hash160 hashKey;
	private byte[] data;
	@Override
	public final PartitionKey getKey() {
		return new PartitionKey(hashKey);
	}




	private TriggerPayload triggerPayload;
	
	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;
		// Data goes first: presence byte, then length and raw bytes; an empty array writes flag 1
		// and length 0, so it stays distinct from null.
		if (data==null) { buf.put((byte)0); }
		else { buf.put((byte)1); Serializer.writeLength(data.length,buf);buf.put(data); }	
		// The hash key follows the data, the reverse of the constructor argument order, so a
		// decoder must read these two in this sequence.
		if (hashKey==null) { buf.put((byte)0); }
		else { buf.put((byte)1); hashKey.writeTo(buf);}	
	}
	@Override
	public String toString() {
		String str=super.toString();
		{ str=str+"\t\tbyte2: "+data+"\n"; 
	 }
		{ str=str+"\t\thashkey1: "+hashKey+"\n"; 
	 }
		return str;
	}
	

}
