/*
 * Request of type 46 keyed by a single hash and sent to one partition rather than broadcast. Its
 * answer is decoded as a BooleanPairPayload, whose handle method calls back onFlags here, which
 * keeps the two flags as a new payload.
 */
package messages3;

import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.events2.FlagsListener;
import hashing.Hash160;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class BooleanPairMessage extends BaseMessage implements FlagsListener {

	public BooleanPairMessage(Hash160 hashkey1) {
		this.hashKey=hashkey1;

	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buf) {
		return new BooleanPairPayload(buf);
	}
	@Override
	public final RemoteException readError(ByteBuffer buf) {
		return super.readError(buf);
	}

	@Override
	public final byte getType() {
		return 46;
	}
	@Override
	public final boolean isBroadcast() {
		return false;
	}

	@Override
	public final void onFlags(boolean bool,boolean pair) {
		pairPayload=new BooleanPairPayload(bool,pair);
	}
	private Hash160 hashKey;
	@Override
	public final PartitionKey getKey() {
		return new PartitionKey(hashKey);
	}




	private BooleanPairPayload pairPayload;
	
	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;
		// Presence byte 0 marks a missing hash key; otherwise 1 precedes the hash bytes, so a
		// reader must check this flag before reading the key.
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
