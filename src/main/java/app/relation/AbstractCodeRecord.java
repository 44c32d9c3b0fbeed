/*
 * Carries one optional Charge as the reply that TextPairRecord.createResponse decodes, and handle
 * passes it to a ResultListener. On the wire it is a presence byte followed by the Charge's own
 * bytes when present.
 */
package app.relation;

import app.serial.reader.BaseMessage;
import billing.Charge;
import net.zalvilix.ResultListener;

import java.nio.ByteBuffer;

public class AbstractCodeRecord extends BaseElement {

	private Charge abstractCodeValue;


	public AbstractCodeRecord(Charge value) {
		this.abstractCodeValue = value;
	}

	@Override
	public final void handle(Object consumer) {
		((ResultListener)consumer).elementUpdated(
				abstractCodeValue);
	}

	@Override
	public final byte getType() {
		return (byte)119;
	}

	public AbstractCodeRecord(ByteBuffer in) {
		super(in);
		assert in != null;
		// Any nonzero flag counts as present, and toBytes writes 1. The Charge is decoded
		// generically and then cast, so a different stored type fails with ClassCastException.
		if (in.get() == 0) {
			abstractCodeValue = null;
		} else {
			abstractCodeValue = (Charge)
					BaseMessage.deserialize(in);
		}
	}

	@Override
	public void toBytes(ByteBuffer out) {
		super.toBytes(out);
		assert out != null;
		if (abstractCodeValue == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			abstractCodeValue.toBytes(out);
		}
	}

	@Override
	public String toString() {
		String ans = super.toString();
		ans += "\t\tabstractcode0: "+ abstractCodeValue +"\n";
		return ans;
	}
}
