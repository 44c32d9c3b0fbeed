/*
 * Broadcast request of type 24 carrying a hash key and a ByteSerializable blob, routed by the hash
 * key. Its reply is an empty LazyLoadPayload; handling it calls onClose, which stores a fresh
 * empty payload.
 */
package messages3;

import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.events2.CloseListener;
import hashing.Hash160;
import rpc.errors.RemoteException;
import serialization.ByteSerializable;

import java.nio.ByteBuffer;

public class LazyLoadMessage extends BaseMessage implements CloseListener {

	public LazyLoadMessage(Hash160 hashkey1,ByteSerializable lazyloadingdata2) {
		this.hashKey=hashkey1;
		this.lazyData=lazyloadingdata2;

	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buf) {
		return new LazyLoadPayload(buf);
	}
	@Override
	public final RemoteException readError(ByteBuffer buf) {
		return super.readError(buf);
	}

	@Override
	public final byte getType() {
		return 24;
	}
	@Override
	public final boolean isBroadcast() {
		return true;
	}

	@Override
	public final void onClose() {
		lazyPayload=new LazyLoadPayload();
	}
	private Hash160 hashKey;
	private ByteSerializable lazyData;
	@Override
	public final PartitionKey getKey() {
		return new PartitionKey(hashKey);
	}




	private LazyLoadPayload lazyPayload;
	
	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;
		// Fields go out in constructor order, hash key then data, each preceded by a presence byte
		// of 0 for null or 1 for present.
		if (hashKey==null) { buf.put((byte)0); }
		else { buf.put((byte)1); hashKey.writeTo(buf);}	
		// The blob writes itself through writeTo, so its length and layout are set by the concrete
		// ByteSerializable.
		if (lazyData==null) { buf.put((byte)0); }
		else { buf.put((byte)1); lazyData.writeTo(buf);}	
	}
	@Override
	public String toString() {
		String str=super.toString();
		{ str=str+"\t\thashkey1: "+hashKey+"\n"; 
	 }
		{ str=str+"\t\tlazyloadingdata2: "+lazyData+"\n"; 
	 }
		return str;
	}
	

}
