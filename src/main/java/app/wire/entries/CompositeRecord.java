/*
 * Builds the type-30 broadcast request carrying an element key, a lock entry, arrays of child
 * links and int codes, an action, an access proof and two signature values, startTag and
 * startMarker. Each signature is copied once and reused as its own end value, so the encoding
 * opens with startMarker then startTag and closes with endTag then endMarker. Replies decode as
 * InitEntry, which carries no payload and calls onFinish on a StreamRequestHandler; onFinish then
 * stores a fresh InitEntry. readError maps four error codes to their exceptions and defers the
 * rest to the base class.
 */
package app.wire.entries;

import app.access.ElementKey;
import app.action.Action;
import app.activity.Record;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import app.locks.LockEntry;
import errors.ItemArrayMessage;
import errors.BadMachineStampException;
import java.nio.ByteBuffer;
import protocol.EmptyMessage;
import protocol.messages.StreamRequestHandler;
import rpc.errors.RemoteException;
import tree.ChildLink;

public class CompositeRecord extends BaseRecord implements StreamRequestHandler {

	public CompositeRecord(ElementKey context, LockEntry label, ChildLink[] links, int[] codes, Action action,
			Record accessProof, Signature2 startTag, Signature2 startMarker) {
		this.context = context;
		// secondaryContext is never assigned anywhere else in this class, so toBytes always writes
		// 0 for it.
		this.secondaryContext = null;
		this.label = label;
		this.links = links;
		this.codes = codes;
		this.action = action;
		this.accessProof = accessProof;
		// Both startTag and startMarker are dereferenced, so neither may be null. Each end field
		// aliases the copy of its start value.
		this.startTag = startTag.copy();
		this.endTag = this.startTag;
		this.startMarker = startMarker.copy();
		this.endMarker = this.startMarker;
	}
	
	@Override
	public final boolean isBroadcast() {
		return true;
	}

	@Override
	public final byte getType() {
		return 30;
	}
	
	@Override
	public final ResponseMessage createResponse(ByteBuffer buf) {
		return new InitEntry(buf);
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
	public final void onFinish() {
		this.initEntry = new InitEntry();
	}
	
	private InitEntry initEntry;
	private ElementKey context;
	private ElementKey secondaryContext;
	private LockEntry label;
	private ChildLink[] links;
	private int[] codes;
	private Action action;
	private Record accessProof;
	private Signature2 startTag;
	private Signature2 endTag;
	private Signature2 startMarker;
	private Signature2 endMarker;
	static final boolean assertionsDisabled = !CompositeRecord.class.desiredAssertionStatus();

	@Override
	public final PartitionKey getKey() {
		// The partition key comes from context only.
		return new PartitionKey(this.context);
	}

	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		if(!assertionsDisabled && buf == null) {
			throw new AssertionError();
		} else {
			// startMarker is written first and endMarker last, with startTag and endTag just
			// inside them, mirroring the order in toString.
			if(this.startMarker == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.startMarker.write(buf);
			}

			if(this.startTag == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.startTag.write(buf);
			}

			if(this.accessProof == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.accessProof.toBytes(buf);
			}

			if(this.action == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.action.write(buf);
			}

			if(this.context == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.context.write(buf);
			}

			if(this.secondaryContext == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.secondaryContext.write(buf);
			}

			// An array is written as a presence byte, then its element count via
			// Serializer.writeCount, then each element. For codes {7, 9} this writes 1, count 2,
			// then 7 and 9 through Serializer.writeValue. An empty array writes 1 and count 0,
			// while a null array writes only 0.
			if(this.codes == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				Serializer.writeCount(this.codes.length, buf);
				int[] values = this.codes;
				int count = values.length;

				for(int index = 0; index < count; ++index) {
					int value = values[index];
					Serializer.writeValue(value, buf);
				}
			}

			// Links use the same array layout, except that each ChildLink encodes itself. The
			// count comes first so a reader knows how many links to read.
			if(this.links == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				Serializer.writeCount(this.links.length, buf);
				ChildLink[] childLinks = this.links;
				int linkCount = childLinks.length;

				for(int linkIndex = 0; linkIndex < linkCount; ++linkIndex) {
					ChildLink link = childLinks[linkIndex];
					link.write(buf);
				}
			}

			if(this.label == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.label.write(buf);
			}

			if(this.endTag == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.endTag.write(buf);
			}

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
		result = result + "\t\taaaaSignatureStartMarker: " + this.startMarker + "\n";
		result = result + "\t\taaaSignatureStartMarker: " + this.startTag + "\n";
		result = result + "\t\taccessproof7: " + this.accessProof + "\n";
		result = result + "\t\taction6: " + this.action + "\n";
		result = result + "\t\telementkey1: " + this.context + "\n";
		result = result + "\t\telementkey2: " + this.secondaryContext + "\n";
		// Arrays are listed only when they are non-null: a header line gives the length, then one
		// line follows per element.
		if(this.codes != null) {
			result = result + "\t\tint[" + this.codes.length + "]:\n";
			int[] values = this.codes;
			int count = values.length;

			for(int index = 0; index < count; ++index) {
				int value = values[index];
				result = result + "\t\t\tvar4: " + value + "\n";
			}
		}

		if(this.links != null) {
			result = result + "\t\tSingleEncryptedLink[" + this.links.length + "]:\n";
			ChildLink[] childLinks = this.links;
			int linkCount = childLinks.length;

			for(int linkIndex = 0; linkIndex < linkCount; ++linkIndex) {
				ChildLink link = childLinks[linkIndex];
				result = result + "\t\t\tvar5: " + link + "\n";
			}
		}

		result = result + "\t\tsynchronizableid3: " + this.label + "\n";
		result = result + "\t\tzzzSignatureEndMarker: " + this.endTag + "\n";
		result = result + "\t\tzzzzSignatureEndMarker: " + this.endMarker + "\n";
		return result;
	}
}
