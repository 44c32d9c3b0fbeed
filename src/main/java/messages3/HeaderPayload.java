/*
 * Response of type 31 wrapping an optional UploadListMessage that handle passes to an
 * ItemListener's elementUpdated.
 */
package messages3;

import app.events2.ItemListener;
import app.serial.reader.BaseMessage;
import upload.protocol.UploadListMessage;

import java.nio.ByteBuffer;

public class HeaderPayload extends BasePayload {

	public HeaderPayload(UploadListMessage machineuploads0) {
		this.header=machineuploads0;
	}
	@Override
	public final void handle(Object obj) {
		((ItemListener)obj).elementUpdated(header);
	}

	@Override
	public final byte getType() {
		return 31;
	}
	private UploadListMessage header;


	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;
		if (header==null) { buf.put((byte)0); }
		else { buf.put((byte)1); header.toBytes(buf);}	
	}
	public HeaderPayload(ByteBuffer buf) {
		super(buf);
		assert buf!=null;
		// The nested list is written by its own toBytes and read back through the imported
		// app.serial.reader.BaseMessage.deserialize, which shadows this package's BaseMessage; the
		// result is cast, so any other type there throws ClassCastException.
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
