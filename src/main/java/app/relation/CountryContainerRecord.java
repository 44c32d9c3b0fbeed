/*
 * Request of type 104 with no fields of its own, so toBytes writes only the inherited data. Its
 * reply is a CountryRecord of type 105. When that reply's handle gets this object, it calls
 * onItem, which stores the decoded CountryCode in a new CountryRecord.
 */
package app.relation;

import app.codec2.CountryCode;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import net.zalvilix.ItemListener;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class CountryContainerRecord extends BaseRecord
		implements ItemListener {

	/**
	 * Set by onItem; it is not serialized or printed.
	 */
	private CountryRecord countryHolder;


	@Override
	public final ResponseMessage createResponse(ByteBuffer in) {
		return new CountryRecord(in);
	}

	@Override
	public final RemoteException readError(ByteBuffer in) {
		return super.readError(in);
	}

	@Override
	public final byte getType() {
		return (byte)104;
	}

	@Override
	public final boolean isBroadcast() {
		return false;
	}

	@Override
	public final void onItem(CountryCode value) {
		countryHolder = new CountryRecord(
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
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
