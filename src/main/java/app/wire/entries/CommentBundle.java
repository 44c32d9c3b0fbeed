/*
 * Builds the type-32 broadcast request for a comment element on an element key, together with a
 * lock entry, an action, an access proof and a signature marker. Replies decode as
 * ApprovalResponse, and error codes 1812, 1813, 2401 and 2403 map to their own exceptions. handle
 * stores an incoming MetaTransactionResponse wrapped in a new ApprovalResponse. toBytes writes the
 * base header and then each field as a presence byte plus its content, in the order of the
 * toString labels.
 */
package app.wire.entries;

import app.access.ElementKey;
import app.action.Action;
import app.activity.Record;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import filefilter.NamedFilterRecord;
import app.lock.BaseMessage;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import app.locks.LockEntry;
import app.queue.MetaTransactionResponse;
import errors.ItemArrayMessage;
import errors.BadMachineStampException;
import java.nio.ByteBuffer;
import protocol.EmptyMessage;
import protocol.messages.DataRecordHandler;
import rpc.errors.RemoteException;

public class CommentBundle extends BaseRecord implements DataRecordHandler {

	public CommentBundle(ElementKey elementRef, LockEntry label, NamedFilterRecord commentElement, Action action,
			Record accessProof, Signature2 startMarker) {
		this.elementRef = elementRef;
		this.label = label;
		this.commentElement = commentElement;
		// No constructor argument sets searchCriteria and nothing else in this class assigns it,
		// so its slot in toBytes is always the single byte 0.
		this.searchCriteria = null;
		this.action = action;
		this.accessProof = accessProof;
		// A null startMarker throws NullPointerException here. endMarker shares the copied object,
		// so the same marker bytes open and close the encoding.
		this.startMarker = startMarker.copy();
		this.endMarker = this.startMarker;
	}

	@Override
	public final boolean isBroadcast() {
		return true;
	}

	@Override
	public final byte getType() {
		return 32;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buf) {
		return new ApprovalResponse(buf);
	}

	@Override
	public final RemoteException readError(ByteBuffer buf) {
		// peek at the error code without moving the position
		short code = buf.getShort(buf.position());
		// Unlike ApprovedBundle, codes 5806 and 1818 are not matched here, so they go to the base
		// class's readError.
		return (short) 1812 == code ? new BadMachineStampException(buf) :
			(short) 1813 == code ? new ItemArrayMessage(buf) :
				(short) 2401 == code ? new SignatureTypeMessage(buf) :
					(short) 2403 == code ? new EmptyMessage(buf) : super.readError(buf);
	}

	@Override
	public final void handle(MetaTransactionResponse response) {
		this.approvalEntry = new ApprovalResponse(response);
	}
	
	private ApprovalResponse approvalEntry;
	private ElementKey elementRef;
	private LockEntry label;
	private NamedFilterRecord commentElement;
	private BaseMessage searchCriteria;
	private Action action;
	private Record accessProof;
	private Signature2 startMarker;
	private Signature2 endMarker;
	static final boolean assertionsDisabled = !CommentBundle.class.desiredAssertionStatus();

	@Override
	public final PartitionKey getKey() {
		// The partition key is derived from elementRef alone.
		return new PartitionKey(this.elementRef);
	}

	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		if (!assertionsDisabled && buf == null)
			throw new AssertionError();
		// Each field is written as byte 0 for null, or byte 1 followed by the field's bytes. For
		// example, a null action contributes just 0, while a present one contributes 1 followed by
		// the output of action.write.
		if (this.startMarker == null) {
			buf.put((byte) 0);
		} else {
			buf.put((byte) 1);
			this.startMarker.write(buf);
		}
		if (this.accessProof == null) {
			buf.put((byte) 0);
		} else {
			buf.put((byte) 1);
			this.accessProof.toBytes(buf);
		}
		if (this.action == null) {
			buf.put((byte) 0);
		} else {
			buf.put((byte) 1);
			this.action.write(buf);
		}
		if (this.commentElement == null) {
			buf.put((byte) 0);
		} else {
			buf.put((byte) 1);
			this.commentElement.toBytes(buf);
		}

		if (this.elementRef == null) {
			buf.put((byte) 0);
		} else {
			buf.put((byte) 1);
			this.elementRef.write(buf);
		}
		if (this.searchCriteria == null) {
			buf.put((byte) 0);
		} else {
			buf.put((byte) 1);
			this.searchCriteria.toBytes(buf);
		}

		if (this.label == null) {
			buf.put((byte) 0);
		} else {
			buf.put((byte) 1);
			this.label.write(buf);
		}
		// This repeats the startMarker bytes, because both fields refer to one object.
		if (this.endMarker == null) {
			buf.put((byte) 0);
		} else {
			buf.put((byte) 1);
			this.endMarker.write(buf);
		}

	}

	@Override
	public String toString() {
		String result = super.toString();
		result = result + "\t\taaaSignatureStartMarker: " + this.startMarker + "\n";
		result = result + "\t\taccessproof6: " + this.accessProof + "\n";
		result = result + "\t\taction5: " + this.action + "\n";
		result = result + "\t\tcommentelement3: " + this.commentElement + "\n";
		result = result + "\t\telementkey1: " + this.elementRef + "\n";
		result = result + "\t\tsearchaffect4: " + this.searchCriteria + "\n";
		result = result + "\t\tsynchronizableid2: " + this.label + "\n";
		result = result + "\t\tzzzSignatureEndMarker: " + this.endMarker + "\n";
		return result;
	}
}
