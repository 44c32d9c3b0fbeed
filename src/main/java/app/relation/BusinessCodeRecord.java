/*
 * Request of type 66 that sends an optional VoucherCode and expects a BooleanRecord of type 67 as
 * reply. When that reply's handle gets this object as consumer, setAcknowledged stores a fresh
 * BooleanRecord. Errors fall back to the base decoder, and routing uses PartitionKey.ZERO.
 */
package app.relation;

import app.billing.purchase.VoucherCode;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import net.zalvilix.AcknowledgeListener;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class BusinessCodeRecord extends BaseRecord implements
		AcknowledgeListener {

	private VoucherCode businessCode;
	/**
	 * Filled only by setAcknowledged; toBytes and toString leave it out, so it exists only in
	 * memory.
	 */
	private BooleanRecord businessCodeValue;


	public BusinessCodeRecord(VoucherCode value0) {
		this.businessCode = value0;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer in) {
		return new BooleanRecord(in);
	}

	@Override
	public final RemoteException readError(ByteBuffer in) {
		return super.readError(in);
	}

	@Override
	public final byte getType() {
		return (byte)66;
	}

	@Override
	public final boolean isBroadcast() {
		return false;
	}

	@Override
	public final void setAcknowledged(boolean value) {
		businessCodeValue = new BooleanRecord(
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
		if (businessCode == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			businessCode.toBytes(out);
		}
	}

	@Override
	public String toString() {
		String ans = super.toString();
		ans += "\t\tbusinesscode1: "+ businessCode +"\n";
		return ans;
	}
}
