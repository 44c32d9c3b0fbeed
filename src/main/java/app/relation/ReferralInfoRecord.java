/*
 * Reply holding one optional LinkedRecord, read through BaseMessage.deserialize with a cast and
 * written as a presence byte plus the record's own bytes. handle passes the value to a
 * ValueListener such as ReferralCodeRecord.
 */
package app.relation;

import app.access.LinkedRecord;
import app.serial.reader.BaseMessage;
import net.zalvilix.ValueListener;

import java.nio.ByteBuffer;

public class ReferralInfoRecord extends BaseElement {

	private LinkedRecord referralInfoValue;


	public ReferralInfoRecord(LinkedRecord value) {
		this.referralInfoValue = value;
	}

	@Override
	public final void handle(Object consumer) {
		((ValueListener)consumer).onValue(
				referralInfoValue);
	}

	@Override
	public final byte getType() {
		return (byte)107;
	}

	public ReferralInfoRecord(ByteBuffer in) {
		super(in);
		assert in != null;
		// Only a 0 flag means null. toBytes writes 1 before a present value, so any nonzero byte
		// is read as present.
		if (in.get() == 0) {
			referralInfoValue = null;
		} else {
			referralInfoValue = (LinkedRecord)
					BaseMessage.deserialize(in);
		}
	}

	@Override
	public void toBytes(ByteBuffer out) {
		super.toBytes(out);
		assert out != null;
		if (referralInfoValue == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			referralInfoValue.toBytes(out);
		}
	}

	@Override
	public String toString() {
		String ans = super.toString();
		ans += "\t\treferralinfo0: "+ referralInfoValue +"\n";
		return ans;
	}
}
