/*
 * Response of type 5 carrying an optional byte array that handle delivers to a DataListener.
 */
package messages3;

import app.codec2.Serializer;
import app.events2.DataListener;

import java.nio.ByteBuffer;

public class BytePayload extends BasePayload {

	public BytePayload(byte[] byte0) {
		this.bytes=byte0;
	}
	@Override
	public final void handle(Object obj) {
		((DataListener)obj).onData(bytes);
	}

	@Override
	public final byte getType() {
		return 5;
	}
	private byte[] bytes;


	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;
		if (bytes==null) { buf.put((byte)0); }
		else { buf.put((byte)1); Serializer.writeLength(bytes.length,buf);buf.put(bytes); }	
	}
	public BytePayload(ByteBuffer buf) {
		super(buf);
		assert buf!=null;
		// Any nonzero presence byte counts as present; the length prefix sizes a new array that
		// buf.get then fills, so null and empty arrays stay distinct after a round trip.
		if (buf.get()==0) { this.bytes=null; }
		else { this.bytes=new byte[Serializer.readLength(buf)]; buf.get(bytes);  	}


	}
	@Override
	public String toString() {
		String str=super.toString();
		{ str=str+"\t\tbyte0: "+bytes+"\n"; 
	 }
		return str;
	}
	


}
