/*
 * Response of type 27 holding one boolean, written after the ResponseMessage header and read back
 * by the ByteBuffer constructor; handle hands it to a ToggleListener's onToggle.
 */
package messages3;

import app.codec2.Serializer;
import app.events2.ToggleListener;

import java.nio.ByteBuffer;

public class BooleanPayload extends BasePayload {

	public BooleanPayload(boolean boolean0) {
		this.flag=boolean0;
	}
	@Override
	public final void handle(Object obj) {
		((ToggleListener)obj).onToggle(flag);
	}

	@Override
	public final byte getType() {
		return 27;
	}
	private boolean flag;
	

	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;
		Serializer.writeBoolean(flag,buf);
	}
	public BooleanPayload(ByteBuffer buf) {
		super(buf);
		assert buf!=null;
		// Reads exactly one boolean, matching the single write in toBytes.
		this.flag=Serializer.readBoolean(buf);


	}
	@Override
	public String toString() {
		String str=super.toString();
		{ str=str+"\t\tboolean0: "+flag+"\n"; 
	 }
		return str;
	}
	


}
