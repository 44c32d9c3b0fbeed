/*
 * Broadcast request of type 118 that sends two optional strings and expects an AbstractCodeRecord
 * reply of type 119. When this object is the consumer, the reply's handle calls elementUpdated,
 * which stores the Charge in a new AbstractCodeRecord. Each string is a presence byte followed by
 * Serializer.writeString data, string1 before string2.
 */
package app.relation;

import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import billing.Charge;
import messages4.BaseRequest;
import messages4.CompanyMessageA;
import messages4.CompanyMessageB;
import messages4.CompanyMessageC;
import messages4.SimpleRequest;
import net.zalvilix.ResultListener;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class TextPairRecord extends BaseRecord implements ResultListener {

	private String string1;
	private String string2;
	/**
	 * Set only by elementUpdated; toBytes and toString ignore it.
	 */
	private AbstractCodeRecord abstractCode;


	public TextPairRecord(String text0, String text1) {
		this.string1 = text0;
		this.string2 = text1;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer in) {
		return new AbstractCodeRecord(in);
	}

	@Override
	public final RemoteException readError(ByteBuffer in) {
		// The kind is peeked without moving the position. Kinds 1806 to 1810 each select a
		// distinct exception type, and any other kind, such as 1811, goes to super.readError.
		final short kind = in.getShort(in.position());
		if (1807 == kind)
			return new SimpleRequest(in);
		if (1808 == kind)
			return new CompanyMessageA(in);
		if (1809 == kind)
			return new CompanyMessageB(in);
		if (1810 == kind)
			return new CompanyMessageC(in);
		if (1806 == kind)
			return new BaseRequest(in);
		return super.readError(in);
	}

	@Override
	public final byte getType() {
		return (byte)118;
	}

	@Override
	public final boolean isBroadcast() {
		return true;
	}

	@Override
	public final void elementUpdated(Charge value) {
		abstractCode = new AbstractCodeRecord(value);
	}

	@Override
	public final PartitionKey getKey() {
		return PartitionKey.ZERO;
	}

	@Override
	public void toBytes(ByteBuffer out) {
		super.toBytes(out);
		assert out != null;
		if (string1 == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			Serializer.writeString(string1, out);
		}
		if (string2 == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			Serializer.writeString(string2, out);
		}
	}

	@Override
	public String toString() {
		String ans = super.toString();
		ans += "\t\tstring1: "+ string1 +"\n";
		ans += "\t\tstring2: "+ string2 +"\n";
		return ans;
	}
}
