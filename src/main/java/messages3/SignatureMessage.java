/*
 * Broadcast request of type 32 whose only content is a signature marker, written twice. It routes
 * with the constant PartitionKey.ZERO instead of a key taken from its fields. Its reply is a
 * SignaturePayload whose handle calls onResult, which stores the upload list as a new payload.
 */
package messages3;

import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.events2.ResultListener;
import app.lock.request.Signature2;
import rpc.errors.RemoteException;
import upload.protocol.UploadListMessage;

import java.nio.ByteBuffer;

public class SignatureMessage extends BaseMessage implements ResultListener {

	public SignatureMessage(Signature2 signatureStartMarker) {
		// The argument must be non-null because copy is called on it; the end field then
		// references that same copy, so both write identical bytes.
		this.signatureStart=signatureStartMarker.copy();
		this.signatureEnd=signatureStart;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buf) {
		return new SignaturePayload(buf);
	}
	@Override
	public final RemoteException readError(ByteBuffer buf) {
		return super.readError(buf);
	}

	@Override
	public final byte getType() {
		return 32;
	}
	@Override
	public final boolean isBroadcast() {
		return true;
	}

	@Override
	public final void onResult(UploadListMessage payload) {
		signaturePayload=new SignaturePayload(payload);
	}
	private Signature2 signatureStart;
	private Signature2 signatureEnd;
	@Override
	public final PartitionKey getKey() {
		return PartitionKey.ZERO;
	}




	private SignaturePayload signaturePayload;
	
	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;
		// Start marker then end marker, each behind a presence byte.
		if (signatureStart==null) { buf.put((byte)0); }
		else { buf.put((byte)1); signatureStart.write(buf);}	
		if (signatureEnd==null) { buf.put((byte)0); }
		else { buf.put((byte)1); signatureEnd.write(buf);}	
	}
	@Override
	public String toString() {
		String str=super.toString();
		{ str=str+"\t\taaaSignatureStartMarker: "+signatureStart+"\n"; 
	 }
		{ str=str+"\t\tzzzSignatureEndMarker: "+signatureEnd+"\n"; 
	 }
		return str;
	}
	

}
