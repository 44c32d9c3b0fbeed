/*
 * A deprecated transaction of type 211 whose transition takes the first lock-set entry as a
 * GroupElement and clears its state. It asks for no privilege levels and starts from a
 * ProfileRecord on the session's group-room transport. It defines no wire fields of its own, so
 * every field read goes to extra-field handling and writing emits an empty field group.
 */
package command;

import app.access.Privilege;
import app.activity.ProfileRecord;
import app.activity.Record;
import app.codec2.Serializer;
import app.entity.Element;
import app.group.GroupElement;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

/** @deprecated */
@Deprecated
public class LegacyCommand extends Transaction {

	@Override
	protected final void applyTransition(LockSet ls) {
		// Index 0 needs a non-empty entry array, and an entry that is not a GroupElement fails the
		// cast.
		GroupElement firstElement = (GroupElement)ls.getEntries()[0];
		assert (firstElement.isInGroup());
		firstElement.clearState();
	}

	@Override
	protected final Privilege[] toLevels(Element[] elements) {
		return new Privilege[0];
	}

	@Override
	protected final Record readFirst(Element[] elements) {
		return new ProfileRecord(session.getGroupRoom().getTransport());
	}

	@Override
	public final short getTypeId() {
		return 211;
	}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int size = super.readFields(buffer);
		byte fieldCount = buffer.get();
		for (byte fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
			int fieldType = Serializer.readTag(buffer);
			int fieldHash = buffer.getInt();
			int position = buffer.position();
			addExtraField(buffer, fieldType, fieldHash, size);
			readExtraField(buffer, position, fieldType, fieldHash);
		}

		return 1 + size;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		final int n = super.writeFields(buffer);
		final int m = writeLengthPlaceholder(buffer);

		writeFieldGroup(buffer, (byte) 0, m, n);

		return 1 + n;
	}
}
