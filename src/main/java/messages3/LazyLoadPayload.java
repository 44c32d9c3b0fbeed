/*
 * Body-less response of type 25: only the ResponseMessage header crosses the wire, and handle
 * signals a CloseListener's onClose.
 */
package messages3;

import app.events2.CloseListener;

import java.nio.ByteBuffer;

public class LazyLoadPayload extends BasePayload {

	public LazyLoadPayload() {
	}
	@Override
	public final void handle(Object obj) {
		((CloseListener)obj).onClose();
	}

	@Override
	public final byte getType() {
		return 25;
	}


	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;

	}
	public LazyLoadPayload(ByteBuffer buf) {
		super(buf);
		// Nothing is read past the header, matching toBytes.
		assert buf!=null;


	}
	@Override
	public String toString() {
		return super.toString();
	}
	


}
