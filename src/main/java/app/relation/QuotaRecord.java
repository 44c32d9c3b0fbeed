/*
 * Reply of type 19 to SignatureRangeRecord, holding one optional Quota. It is encoded as a
 * presence byte plus the Quota's own bytes and decoded through BaseMessage.deserialize. handle
 * calls elementUpdated on an EventListener, which SignatureRangeRecord implements.
 */
package app.relation;

import app.serial.reader.BaseMessage;
import net.zalvilix.EventListener;
import quota.Quota;

import java.nio.ByteBuffer;

public class QuotaRecord extends BaseElement {

	private Quota quotaValue;


	public QuotaRecord(Quota value) {
		this.quotaValue = value;
	}

	@Override
	public final void handle(Object consumer) {
		((EventListener)consumer).elementUpdated(
				quotaValue);
	}

	@Override
	public final byte getType() {
		return (byte)19;
	}

	public QuotaRecord(ByteBuffer in) {
		super(in);
		assert in != null;
		if (in.get() == 0) {
			quotaValue = null;
		} else {
			quotaValue = (Quota)
					BaseMessage.deserialize(in);
		}
	}

	@Override
	public void toBytes(ByteBuffer out) {
		super.toBytes(out);
		assert out != null;
		if (quotaValue == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			quotaValue.toBytes(out);
		}
	}

	@Override
	public String toString() {
		String ans = super.toString();
		// The printed label differs from the field name: toString output uses abstractquota0.
		ans += "\t\tabstractquota0: "+ quotaValue +"\n";
		return ans;
	}
}
