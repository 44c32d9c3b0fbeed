/*
 * Request of type 10 that sends one optional label string and expects an ElementKeyPairRecord
 * reply. When that reply reaches this object through onPair, both keys are stored in a new record.
 * Error kind 2402 decodes as InvalidFileNameException, routing uses PartitionKey.ZERO, and the
 * request is not broadcast.
 */
package app.relation;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import net.zalvilix.PairListener;
import protocol.InvalidFileNameException;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class LabelRecord extends BaseRecord implements PairListener {

	private String labelString;
	/**
	 * Written only by onPair and absent from toBytes and toString.
	 */
	private ElementKeyPairRecord labelKey;


	public LabelRecord(String text0) {
		this.labelString = text0;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer in) {
		return new ElementKeyPairRecord(in);
	}

	@Override
	public final RemoteException readError(ByteBuffer in) {
		// Peeks at the kind without consuming it. Kind 2402 is decoded as InvalidFileNameException;
		// anything else goes to the base class.
		final short kind = in.getShort(in.position());
		if (2402 == kind)
			return new InvalidFileNameException(in);
		return super.readError(in);
	}

	@Override
	public final byte getType() {
		return (byte)10;
	}

	@Override
	public final boolean isBroadcast() {
		return false;
	}

	@Override
	public final void onPair(ElementKey first, ElementKey second) {
		labelKey = new ElementKeyPairRecord(
				first, second);
	}

	@Override
	public final PartitionKey getKey() {
		return PartitionKey.ZERO;
	}

	@Override
	public void toBytes(ByteBuffer out) {
		super.toBytes(out);
		assert out != null;
		// The string follows its presence byte in Serializer.writeString format, and a null label
		// is sent as a lone 0 byte.
		if (labelString == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			Serializer.writeString(labelString, out);
		}
	}

	@Override
	public String toString() {
		String ans = super.toString();
		ans += "\t\tstring1: "+ labelString +"\n";
		return ans;
	}
}
