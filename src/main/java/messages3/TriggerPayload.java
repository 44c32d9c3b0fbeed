/*
 * Empty response of type 23 that only signals completion: handle calls a DoneListener's onDone and
 * no fields follow the header.
 */
package messages3;

import app.events2.DoneListener;

import java.nio.ByteBuffer;

public class TriggerPayload extends BasePayload {

	public TriggerPayload() {
	}
	@Override
	public final void handle(Object obj) {
		((DoneListener)obj).onDone();
	}

	@Override
	public final byte getType() {
		return 23;
	}


	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;

	}
	public TriggerPayload(ByteBuffer buf) {
		super(buf);
		// Reads nothing beyond the header.
		assert buf!=null;


	}
	@Override
	public String toString() {
		return super.toString();
	}
	


}
