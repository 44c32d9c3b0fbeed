/*
 * Request of type 106 that sends one optional StringValue and expects a ReferralInfoRecord of type
 * 107. When that reply is handled with this object as consumer, onValue wraps the LinkedRecord in
 * a new ReferralInfoRecord. Errors go straight to the base decoder, routing uses
 * PartitionKey.ZERO, and the request is not broadcast.
 */
package app.relation;

import app.access.LinkedRecord;
import app.access.StringValue;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import net.zalvilix.ValueListener;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class ReferralCodeRecord extends BaseRecord implements ValueListener {

	private StringValue referralCodeValue;
	/**
	 * Filled only by onValue; it is not part of the encoded request or its string form.
	 */
	private ReferralInfoRecord referralCode;


	public ReferralCodeRecord(StringValue value) {
		this.referralCodeValue = value;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer in) {
		return new ReferralInfoRecord(in);
	}

	@Override
	public final RemoteException readError(ByteBuffer in) {
		return super.readError(in);
	}

	@Override
	public final byte getType() {
		return (byte)106;
	}

	@Override
	public final boolean isBroadcast() {
		return false;
	}

	@Override
	public final void onValue(LinkedRecord value) {
		referralCode = new ReferralInfoRecord(
				value);
	}

	@Override
	public final PartitionKey getKey() {
		return PartitionKey.ZERO;
	}

	@Override
	public void toBytes(ByteBuffer out) {
		super.toBytes(out);
		assert out != null;
		if (referralCodeValue == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			referralCodeValue.toBytes(out);
		}
	}

	@Override
	public String toString() {
		String ans = super.toString();
		ans += "\t\treferralcode1: "+ referralCodeValue +"\n";
		return ans;
	}
}
