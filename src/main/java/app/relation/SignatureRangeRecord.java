/*
 * Request of type 18 that sends a Signature2 twice, once as a start marker and once as an end
 * marker, and expects a QuotaRecord reply. Handling that reply with this object as consumer calls
 * elementUpdated, which stores the Quota in a new QuotaRecord. Error kind 2401 becomes a
 * SignatureTypeMessage, and other kinds go to the base decoder.
 */
package app.relation;

import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import net.zalvilix.EventListener;
import quota.Quota;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class SignatureRangeRecord extends BaseRecord
		implements EventListener {

	private Signature2 signatureStartValue;
	private Signature2 signatureEndValue;
	private QuotaRecord signatureStart;


	public SignatureRangeRecord(Signature2 value0) {
		// The copy is taken once and shared by both markers, so the two encoded signatures are
		// identical. A null argument throws NullPointerException here.
		this.signatureStartValue = value0.copy();
		this.signatureEndValue = this.signatureStartValue;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer in) {
		return new QuotaRecord(in);
	}

	@Override
	public final RemoteException readError(ByteBuffer in) {
		final short kind = in.getShort(in.position());
		if (2401 == kind)
			return new SignatureTypeMessage(in);
		return super.readError(in);
	}

	@Override
	public final byte getType() {
		return (byte)18;
	}

	@Override
	public final boolean isBroadcast() {
		return false;
	}

	@Override
	public final void elementUpdated(Quota value) {
		signatureStart = new QuotaRecord(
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
		if (signatureStartValue == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			signatureStartValue.write(out);
		}
		if (signatureEndValue == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			signatureEndValue.write(out);
		}
	}

	@Override
	public String toString() {
		String ans = super.toString();
		ans += "\t\taaaSignatureStartMarker: "+ signatureStartValue +"\n";
		ans += "\t\tzzzSignatureEndMarker: "+ signatureEndValue +"\n";
		return ans;
	}
}
