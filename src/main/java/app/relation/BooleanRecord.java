/*
 * Reply holding a single boolean, decoded by BusinessCodeRecord.createResponse and delivered
 * through handle to an AcknowledgeListener.
 */
package app.relation;

import app.codec2.Serializer;
import net.zalvilix.AcknowledgeListener;

import java.nio.ByteBuffer;

public class BooleanRecord extends BaseElement {

	private boolean booleanValue;


	public BooleanRecord(boolean value) {
		this.booleanValue = value;
	}

	@Override
	public final void handle(Object consumer) {
		((AcknowledgeListener)consumer)
				.setAcknowledged(
				booleanValue);
	}

	@Override
	public final byte getType() {
		return (byte)67;
	}

	/**
	 * Unlike the object-valued records, no presence byte comes before the value, because
	 * Serializer reads and writes the boolean directly. Both sides must agree on that layout.
	 */
	public BooleanRecord(ByteBuffer in) {
		super(in);
		assert in != null;
			booleanValue = Serializer.readBoolean(in);
	}

	@Override
	public void toBytes(ByteBuffer out) {
		super.toBytes(out);
		assert out != null;
		Serializer.writeBoolean(booleanValue, out);
	}

	@Override
	public String toString() {
		String ans = super.toString();
		ans += "\t\tboolean0: "+ booleanValue +"\n";
		return ans;
	}
}
