/*
 * Broadcast request of type 30 carrying a hash key, an int and a signature marker, routed by the
 * hash key. Its reply is a HeaderPayload; handle calls elementUpdated here, which stores the
 * upload list as a new payload.
 */
package messages3;

import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.events2.ItemListener;
import app.lock.request.Signature2;
import hashing.Hash160;
import rpc.errors.RemoteException;
import upload.protocol.UploadListMessage;

import java.nio.ByteBuffer;

public class SignedHeaderMessage extends BaseMessage implements ItemListener {

	public SignedHeaderMessage(Hash160 hashkey1,int int2,Signature2 signatureStartMarker) {
		this.hashKey=hashkey1;
		this.intValue=int2;


		// The marker argument must be non-null for copy; the end field shares that one copy, so
		// the same marker value is written on both sides of the body.
		this.signatureStart=signatureStartMarker.copy();
		this.signatureEnd=signatureStart;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buf) {
		return new HeaderPayload(buf);
	}
	@Override
	public final RemoteException readError(ByteBuffer buf) {
		return super.readError(buf);
	}

	@Override
	public final byte getType() {
		return 30;
	}
	@Override
	public final boolean isBroadcast() {
		return true;
	}

	@Override
	public final void elementUpdated(UploadListMessage payload) {
		headerPayload=new HeaderPayload(payload);
	}
	private Hash160 hashKey;
	private int intValue;
	private Signature2 signatureStart;
	private Signature2 signatureEnd;
	@Override
	public final PartitionKey getKey() {
		return new PartitionKey(hashKey);
	}




	private HeaderPayload headerPayload;
	
	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;
		// Wire order differs from constructor order: start marker, hash key, int, end marker; the
		// hash key and markers use 0/1 presence bytes while the int is written bare.
		if (signatureStart==null) { buf.put((byte)0); }
		else { buf.put((byte)1); signatureStart.write(buf);}	
		if (hashKey==null) { buf.put((byte)0); }
		else { buf.put((byte)1); hashKey.writeTo(buf);}	
		Serializer.writeInt(intValue,buf);
		if (signatureEnd==null) { buf.put((byte)0); }
		else { buf.put((byte)1); signatureEnd.write(buf);}	
	}
	@Override
	public String toString() {
		String str=super.toString();
		{ str=str+"\t\taaaSignatureStartMarker: "+signatureStart+"\n"; 
	 }
		{ str=str+"\t\thashkey1: "+hashKey+"\n"; 
	 }
		{ str=str+"\t\tint2: "+intValue+"\n"; 
	 }
		{ str=str+"\t\tzzzSignatureEndMarker: "+signatureEnd+"\n"; 
	 }
		return str;
	}
	

}
