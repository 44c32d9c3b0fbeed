/*
 * Response of type 47 carrying two booleans that handle passes to a FlagsListener in order. The
 * ByteBuffer constructor reads them in the same order toBytes writes them, after the
 * ResponseMessage header.
 */
package messages3;

import app.codec2.Serializer;
import app.events2.FlagsListener;

import java.nio.ByteBuffer;

public class BooleanPairPayload extends BasePayload {

	public BooleanPairPayload(boolean boolean0,boolean boolean1) {
		this.first=boolean0;
		this.second=boolean1;
	}
	@Override
	public final void handle(Object obj) {
		((FlagsListener)obj).onFlags(first,second);
	}

	@Override
	public final byte getType() {
		return 47;
	}
	private boolean first;
	private boolean second;


	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;
		// First is written before second, mirroring the order of the decoding constructor.
		Serializer.writeBoolean(first,buf);
		Serializer.writeBoolean(second,buf);
	}
	public BooleanPairPayload(ByteBuffer buf) {
		super(buf);
		assert buf!=null;
		this.first=Serializer.readBoolean(buf);
		this.second=Serializer.readBoolean(buf);


	}
	@Override
	public String toString() {
		String str=super.toString();
		{ str=str+"\t\tboolean0: "+first+"\n"; 
	 }
		{ str=str+"\t\tboolean1: "+second+"\n"; 
	 }
		return str;
	}
	


}
