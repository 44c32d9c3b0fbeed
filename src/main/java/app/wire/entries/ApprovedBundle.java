/*
 * Builds the type-60 broadcast request carrying a commit footprint, member info, two affect sets,
 * an access proof and a signature marker, and maps its replies. createResponse decodes a reply as
 * an ApprovalEntry, and readError picks an exception class from the error code. handle, which
 * ApprovalEntry.handle calls when given this bundle as its handler, stores the response wrapped in
 * a new ApprovalEntry. toBytes writes the base header and then every field as a presence byte plus
 * its content, in the same order as the toString labels.
 */
package app.wire.entries;

import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.change.RelationConflict;
import app.group.AuthKey;
import app.lock.EntryList;
import app.lock.ItemBatch;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import app.queue.MetaTransactionResponse;
import app.transaction.Footprint;
import app.activity.Record;
import errors.ItemArrayMessage;
import errors.BadMachineStampException;
import java.nio.ByteBuffer;
import protocol.EmptyMessage;
import protocol.QuotaExceededException;
import protocol.messages.ConfigPatchHandler;
import rpc.errors.RemoteException;

public class ApprovedBundle extends BaseRecord implements ConfigPatchHandler {

	public ApprovedBundle(Footprint commitFootprint, AuthKey memberInfo, ItemBatch friendAffect, EntryList actionAffect,
			Record accessProof, Signature2 startMarker) {
		this.commitFootprint = commitFootprint;
		this.memberInfo = memberInfo;
		this.friendAffect = friendAffect;
		this.actionAffect = actionAffect;
		this.accessProof = accessProof;
		// startMarker is dereferenced here, so a null marker throws NullPointerException.
		// endMarker points at the same object returned by copy(), so the encoding opens and closes
		// with identical marker bytes.
		this.startMarker = startMarker.copy();
		this.endMarker = this.startMarker;
	}
	
	@Override
	public final ResponseMessage createResponse(ByteBuffer buf) {
		return new ApprovalEntry(buf);
	}
	
	@Override
	public final RemoteException readError(ByteBuffer buf) {
		// peek at the error code without moving the position
		short code = buf.getShort(buf.position());
		// Any code not listed here, for example 1814, falls through to the base class's readError.
		return (code == 1812 ? new BadMachineStampException(buf) :
			code == 1813 ? new ItemArrayMessage(buf) :
				code == 2401 ? new SignatureTypeMessage(buf) :
					code == 2403 ? new EmptyMessage(buf) :
						code == 5806 ? new QuotaExceededException(buf) :
							code == 1818 ? new RelationConflict(buf) :
								super.readError(buf));
	}

	@Override
	public final boolean isBroadcast() {
		return true;
	}

	@Override
	public final byte getType() {
		return 60;
	}

	@Override
	public final void handle(MetaTransactionResponse response) {
		this.approvalEntry = new ApprovalEntry(response);
	}
	
	private ApprovalEntry approvalEntry;
	private Footprint commitFootprint;
	private AuthKey memberInfo;
	private ItemBatch friendAffect;
	private EntryList actionAffect;
	private Record accessProof;
	private Signature2 startMarker;
	private Signature2 endMarker;
	static final boolean assertionsDisabled = !ApprovedBundle.class.desiredAssertionStatus();

	@Override
	public final PartitionKey getKey() {
		// The routing key comes from commitFootprint only; none of the other fields affect it.
		return new PartitionKey(this.commitFootprint);
	}

	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		if(!assertionsDisabled && buf == null)
		{
			throw new AssertionError();
		} else {
			// Each field below uses the same layout: byte 0 for null, or byte 1 followed by the
			// field's own encoding. A reader must therefore consume the fields in exactly this
			// order.
			if(this.startMarker == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.startMarker.write(buf);
			}

			if(this.accessProof == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.accessProof.toBytes(buf);
			}

			if(this.actionAffect == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.actionAffect.toBytes(buf);
			}

			if(this.commitFootprint == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.commitFootprint.write(buf);
			}

			if(this.friendAffect == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.friendAffect.toBytes(buf);
			}

			if(this.memberInfo == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.memberInfo.write(buf);
			}

			// The constructor aliases endMarker to startMarker, so this repeats the bytes written
			// for startMarker at the front.
			if(this.endMarker == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.endMarker.write(buf);
			}

		}
	}

	@Override
	public String toString() {
		String result = super.toString();
		result = result + "\t\taaaSignatureStartMarker: " + this.startMarker + "\n";
		result = result + "\t\taccessproof5: " + this.accessProof + "\n";
		result = result + "\t\tactionaffect4: " + this.actionAffect + "\n";
		result = result + "\t\tcommitfootprint1: " + this.commitFootprint + "\n";
		result = result + "\t\tfriendaffect3: " + this.friendAffect + "\n";
		result = result + "\t\tmemberinfo2: " + this.memberInfo + "\n";
		result = result + "\t\tzzzSignatureEndMarker: " + this.endMarker + "\n";
		return result;
	}
}
