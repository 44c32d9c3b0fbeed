/*
 * Broadcast request of type 2 that sends an array of ElementKeys and a MachineId, with a
 * Signature2 written before and after them. Its reply is a PreferencesRecord, whose handle calls
 * onArray when this object is the consumer, storing the pending lists and group details. readError
 * maps kinds 2430 and 2401 to specific exceptions before deferring to the base class.
 */
package app.relation;

import app.access.ElementKey;
import app.access.MachineId;
import app.change.PendingList;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import group.GroupDetails;
import net.zalvilix.BatchListener;
import protocol.SuspensionMessage;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class KeyArrayRecord extends BaseRecord implements BatchListener {

	/**
	 * Start and end share one copy of the constructor's signature, so both positions in the stream
	 * carry the same value.
	 */
	private Signature2 signatureStartValue;
	private Signature2 signatureEndValue;
	private PreferencesRecord pendingRelations;
	private ElementKey[] keyArray;
	private MachineId machineId;


	public KeyArrayRecord(ElementKey[] value0, MachineId machine,
			Signature2 value1) {
		this.keyArray = value0;
		this.machineId = machine;
		this.signatureStartValue = value1.copy();
		this.signatureEndValue = this.signatureStartValue;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer in) {
		return new PreferencesRecord(in);
	}

	@Override
	public final RemoteException readError(ByteBuffer in) {
		// Absolute getShort reads the kind without moving the position, so the chosen constructor
		// or super.readError still sees the buffer from the kind onward.
		final short kind = in.getShort(in.position());
		if (2430 == kind)
			return new SuspensionMessage(in);
		if (2401 == kind)
			return new SignatureTypeMessage(in);
		return super.readError(in);
	}

	@Override
	public final byte getType() {
		return (byte)2;
	}

	@Override
	public final boolean isBroadcast() {
		return true;
	}

	@Override
	public final void onArray(PendingList[] array,
			GroupDetails details) {
		pendingRelations = new PreferencesRecord(
				array, details);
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
		if (keyArray == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			// After the flag comes an int count, then each key's data with no per-element flag.
			// For example, a 3-key array writes the count 3 followed by three keys.
			Serializer.writeInt(this.keyArray.length, out);
			for (ElementKey key : keyArray)
				key.write(out);
		}
		if (machineId == null) {
			out.put((byte)0);
		} else {
			out.put((byte)1);
			machineId.write(out);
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
		if (keyArray != null) {
			ans += "\t\tElementKey["+ keyArray.length +"]:\n";
			for (ElementKey key : keyArray)
				ans += "\t\t\tvar2: "+ key +"\n";
		}
		ans += "\t\tmachineid2: "+ machineId +"\n";
		ans += "\t\tzzzSignatureEndMarker: "+ signatureEndValue +"\n";
		return ans;
	}
}
