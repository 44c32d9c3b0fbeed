/*
 * Reads and writes a deprecated membership record made of a type byte, an epoch, owner, group and
 * recipient element keys, and a symmetric key. As a Delivery it accepts only its recipient and
 * passes itself to the target element, which must be a GroupState. Two records are equal when
 * owner and group match, and hashCode uses the same two ids. Records that differ only in epoch,
 * recipient or key therefore count as duplicates in hash-based collections.
 */
package app.keyset;

import app.access.ElementKey;
import app.entity.Element;
import app.group.GroupState;
import app.security.SymmetricKey;
import messaging.delivery.Delivery;

import java.nio.ByteBuffer;

@Deprecated
public class MemberRecord implements Delivery {

	private final int epoch;

	private final ElementKey ownerId;

	private final ElementKey groupId;

	private final ElementKey recipientId;

	private final SymmetricKey key;

	private MemberRecord(ByteBuffer buffer) {
		byte type = buffer.get();
		// Type 1 is the only one accepted, and write always emits it.
		assert (type == 1);
		epoch = buffer.getInt();

		ownerId = ElementKey.read(buffer);
		groupId = ElementKey.read(buffer);
		recipientId = ElementKey.read(buffer);
		key = SymmetricKey.deserialize(buffer);
	}

	public final SymmetricKey getKey () { return key; }
	public final int getEpoch() {
		return epoch;
	}
	public final ElementKey getMemberId() {
		return ownerId;
	}

	@Override
	public final boolean accepts(ElementKey id) {
		return id.equals(recipientId);
	}

	/**
	 * The element is cast, so delivering to anything other than a GroupState throws
	 * ClassCastException.
	 */
	@Override
	public final void deliver (Element e) {
		((GroupState) e).setKey(this);
	}

	public static MemberRecord read (ByteBuffer buffer) {
	    return new MemberRecord(buffer);
	}

	public final void write(ByteBuffer buffer) {
		buffer.put((byte) 1);
		buffer.putInt(epoch);
	    ownerId.write(buffer);
		groupId.write(buffer);
		recipientId.write(buffer);
		key.writeTo(buffer);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ownerId == null) ? 0 : ownerId.hashCode());
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		MemberRecord m = (MemberRecord) obj;
		return (m.ownerId.equals(ownerId) && m.groupId.equals(groupId));
	}
}
