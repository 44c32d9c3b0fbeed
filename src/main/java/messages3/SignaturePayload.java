/*
 * Response of type 33 wrapping an optional UploadListMessage for a ResultListener; its wire layout
 * matches HeaderPayload's.
 */
package messages3;

import app.events2.ResultListener;
import app.serial.reader.BaseMessage;
import upload.protocol.UploadListMessage;

import java.nio.ByteBuffer;

public class SignaturePayload extends BasePayload {

	public SignaturePayload(UploadListMessage machineuploads0) {
		this.header=machineuploads0;
	}
	@Override
	public final void handle(Object obj) {
		((ResultListener)obj).onResult(header);
	}

	@Override
	public final byte getType() {
		return 33;
	}
	private UploadListMessage header;


	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;
		// The list encodes itself after the 1 flag.
		if (header==null) { buf.put((byte)0); }
		else { buf.put((byte)1); header.toBytes(buf);}	
	}
	public SignaturePayload(ByteBuffer buf) {
		super(buf);
		assert buf!=null;
		// A zero flag yields null; otherwise the list is decoded by the imported
		// app.serial.reader.BaseMessage rather than this package's class, and cast to
		// UploadListMessage.
		if (buf.get()==0) { this.header=null; }
		else {  	this.header=(UploadListMessage)BaseMessage.deserialize(buf);		}


	}
	@Override
	public String toString() {
		String str=super.toString();
		{ str=str+"\t\tmachineuploads0: "+header+"\n"; 
	 }
		return str;
	}
	


}
