/*
 * Point-to-point request of type 4 keyed by a hash; its reply is a BytePayload whose handle calls
 * onData here, storing the bytes as a new payload.
 */
package messages3;

import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.events2.DataListener;
import app.events2.StatusPacket;
import hashing.Hash160;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class HashKeyMessage extends BaseMessage implements DataListener {

	public HashKeyMessage(Hash160 hashkey1) {
		this.hashKey=hashkey1;

	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buf) {
		return new BytePayload(buf);
	}
	/**
	 * getShort with an explicit index peeks at the first two bytes without moving the position, so
	 * either StatusPacket or the superclass parser reads the error from its start.
	 */
	@Override
	public final RemoteException readError(ByteBuffer buf) {
		// a leading 1803 marks a status packet
		return (1803==buf.getShort(buf.position()))?new StatusPacket(buf):super.readError(buf);
	}

	@Override
	public final byte getType() {
		return 4;
	}
	@Override
	public final boolean isBroadcast() {
		return false;
	}

	@Override
	public final void onData(byte[] payload) {
		bytePayload=new BytePayload(payload);
	}
	private Hash160 hashKey;
	@Override
	public final PartitionKey getKey() {
		return new PartitionKey(hashKey);
	}




	private BytePayload bytePayload;
	
	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;
		// Only the hash key follows the base header, guarded by a 0/1 presence byte.
		if (hashKey==null) { buf.put((byte)0); }
		else { buf.put((byte)1); hashKey.writeTo(buf);}	
	}
	@Override
	public String toString() {
		String str=super.toString();
		{ str=str+"\t\thashkey1: "+hashKey+"\n"; 
	 }
		return str;
	}
	

}
