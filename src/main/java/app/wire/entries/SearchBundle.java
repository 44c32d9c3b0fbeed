/*
 * Builds the type-44 broadcast request carrying three element keys, a lock entry and a signature
 * marker, partitioned by the first key. Replies decode as SearchApprovalEntry, whose handle can
 * call back into handle here to store the response in a new SearchApprovalEntry. Error codes 1812,
 * 1813, 2401 and 2403 get their own exceptions. toBytes writes the base header and then each field
 * as a presence byte plus its content, in the order of the toString labels.
 */
package app.wire.entries;

import app.access.ElementKey;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.lock.BaseMessage;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import app.locks.LockEntry;
import app.queue.MetaTransactionResponse;
import errors.ItemArrayMessage;
import errors.BadMachineStampException;
import java.nio.ByteBuffer;
import protocol.EmptyMessage;
import protocol.messages.QueryReplyHandler;
import rpc.errors.RemoteException;

public class SearchBundle extends BaseRecord implements QueryReplyHandler {

	public SearchBundle(ElementKey primaryRef, ElementKey secondaryRef, LockEntry label, ElementKey tertiaryRef, Signature2 startMarker) {
	this.primaryRef = primaryRef;
	this.secondaryRef = secondaryRef;
	this.label = label;
	this.tertiaryRef = tertiaryRef;
	// searchCriteria is only ever assigned null in this class, so its encoded slot is always the
	// byte 0.
	this.searchCriteria = null;
	// A null startMarker throws here. endMarker aliases the copy, so identical bytes bracket the
	// encoding.
	this.startMarker = startMarker.copy();
	this.endMarker = this.startMarker;
}
	
	@Override
	public final boolean isBroadcast() {
		return true;
	}


	@Override
	public final byte getType() {
		return 44;
	}


	@Override
	public final ResponseMessage createResponse(ByteBuffer buf) {
		return new SearchApprovalEntry(buf);
	}


	@Override
	public final RemoteException readError(ByteBuffer buf) {
		// peek at the error code without moving the position
		short code = buf.getShort(buf.position());
		return (short) 1812 == code ? new BadMachineStampException(buf) :
				(short) 1813 == code ? new ItemArrayMessage(buf) :
					(short) 2401 == code ? new SignatureTypeMessage(buf) :
	(short) 2403 == code ? new EmptyMessage(buf) : super.readError(buf);
	}


	@Override
	public final void handle(MetaTransactionResponse response) {
		this.approvalEntry = new SearchApprovalEntry(response);
	}
	
	private SearchApprovalEntry approvalEntry;
	private ElementKey primaryRef;
	private ElementKey secondaryRef;
	private LockEntry label;
	private ElementKey tertiaryRef;
	private BaseMessage searchCriteria;
	private Signature2 startMarker;
	private Signature2 endMarker;
	static final boolean assertionsDisabled = !SearchBundle.class.desiredAssertionStatus();

	@Override
	public final PartitionKey getKey() {
		// Only primaryRef feeds the partition key; secondaryRef and tertiaryRef are carried but
		// play no part in routing.
		return new PartitionKey(this.primaryRef);
	}

	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		if(!assertionsDisabled && buf == null)
		{
			throw new AssertionError();
		} else {
			// Every field uses byte 0 for null, or byte 1 followed by its bytes. For example, with
			// all three keys null the key slots add just three 0 bytes.
			if(this.startMarker == null) {
			buf.put((byte)0);
			} else {
			buf.put((byte)1);
			this.startMarker.write(buf);
			}

			if(this.primaryRef == null) {
			buf.put((byte)0);
			} else {
			buf.put((byte)1);
			this.primaryRef.write(buf);
			}

			if(this.secondaryRef == null) {
			buf.put((byte)0);
			} else {
			buf.put((byte)1);
			this.secondaryRef.write(buf);
			}

			if(this.tertiaryRef == null) {
			buf.put((byte)0);
			} else {
			buf.put((byte)1);
			this.tertiaryRef.write(buf);
			}

			if(this.searchCriteria == null) {
			buf.put((byte)0);
			} else {
			buf.put((byte)1);
			this.searchCriteria.toBytes(buf);
			}

			if(this.label == null) {
			buf.put((byte)0);
			} else {
			buf.put((byte)1);
			this.label.write(buf);
			}

			// These are the same bytes as the startMarker slot, since both fields point to one
			// object.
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
		result = result + "\t\telementkey1: " + this.primaryRef + "\n";
		result = result + "\t\telementkey2: " + this.secondaryRef + "\n";
		result = result + "\t\telementkey4: " + this.tertiaryRef + "\n";
		result = result + "\t\tsearchaffect5: " + this.searchCriteria + "\n";
		result = result + "\t\tsynchronizableid3: " + this.label + "\n";
		result = result + "\t\tzzzSignatureEndMarker: " + this.endMarker + "\n";
		return result;
	}
}
