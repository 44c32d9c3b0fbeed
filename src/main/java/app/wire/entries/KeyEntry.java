/*
 * A reply of type 91 carrying one optional element stamp, encoded as a presence byte and then the
 * stamp. handle passes the stamp to a ResultPayloadHandler through elementUpdated.
 */
package app.wire.entries;

import app.stamp.ElementStamp;
import java.nio.ByteBuffer;
import protocol.messages.ResultPayloadHandler;

public class KeyEntry extends BaseEntry {

	public KeyEntry(ElementStamp key) {
		this.key = key;
	}
	
	@Override
	public final void handle(Object handler) {
		((ResultPayloadHandler) handler).elementUpdated(this.key);
	}

	@Override
	public final byte getType() {
		return 91;
	}
	
	private ElementStamp key;
	static final boolean assertionsDisabled = !KeyEntry.class.desiredAssertionStatus();

	public KeyEntry(ByteBuffer buf)  {
		super(buf);
		if(!assertionsDisabled && buf == null)
		{
			throw new AssertionError();
		} else {
			// Byte 0 restores a null stamp, and any other byte means an ElementStamp follows. This
			// matches the 0 or 1 that toBytes writes.
			if(buf.get() == 0)
			{
				this.key = null;
			} else {
				this.key = ElementStamp.read(buf);
			}

		}
	}

	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		if(!assertionsDisabled && buf == null)
		{
			throw new AssertionError();
		} else {
			if(this.key == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.key.write(buf);
			}

		}
	}

	@Override
	public String toString() {
		String result = super.toString();
		result = result + "\t\telementstamptupel0: " + this.key + "\n";
		return result;
	}
}
