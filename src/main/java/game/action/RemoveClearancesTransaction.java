/*
 * Removes a batch of clearance keys from a group element's clearance list. The keys are stored as
 * an array, and that array is the only field written and read back.
 */
package game.action;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.group.GroupElement;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public final class RemoveClearancesTransaction extends Transaction {
	private ElementKey[] items;

	public RemoveClearancesTransaction(GroupElement _group, ElementKey... _items) {
		super(_group.getSession(), _group.getUser(), _group.getOwner());
		// The varargs array is kept as given; a caller passing an explicit array shares it with
		// this transaction.
		items = _items;
	}

	public RemoveClearancesTransaction() {
		super();
	}

	@Override
	protected final void applyTransition(LockSet set) {
		GroupElement part = (GroupElement) set.getEntries()[0];
		// Entry 0 of the lock set must be a GroupElement.
		part.getClearances().removeClearances(items);
	}

	@Override
	public final short getTypeId() {
		return 293;
	}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int version = super.readFields(buffer);
		byte fieldCount = buffer.get();
		for (int i = 0; i < fieldCount; i++) {
			int size = Serializer.readFieldSize(buffer);
			int fieldId = buffer.getInt();
			int position = buffer.position();
			switch (fieldId) {
				case -557769681: {
					int count = Serializer.readCount(buffer);
					// The array is sized from the count read ahead of the keys, so a count of 0
					// yields an empty array rather than null.
					items = new ElementKey[count];
					for (int j = 0; j < count; j++) {
						ElementKey key = ElementKey.read(buffer);
						items[j] = key;
					}
					break;
				}
				default:
					readUnknownField(buffer, size, fieldId, version);
					break;
			}
			finishField(buffer, position, size, fieldId);
		}
		return version + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		int version = super.writeFields(buffer);
		int blockStart = writeLengthPlaceholder(buffer);
		int fieldCount;
		// A null array writes no field. An empty array still writes a field whose count is 0.
		if (items != null) {
			fieldCount = 1;
			int start = beginField(buffer, -557769681);
			Serializer.writeCount(items.length, buffer);
			for (ElementKey key : items) {
				key.write(buffer);
			}
			endField(buffer, start);
		} else {
			fieldCount = 0;
		}
		writeFieldGroup(buffer, (byte) fieldCount, blockStart, version);
		return version + 1;
	}

}
