/*
 * Removes one entry, keyed by an element key, from a group room's pending clearance list. The
 * transition fails with AbortException when no matching entry exists. The key is the only
 * serialized field.
 */
package game.action;

import app.access.ElementKey;
import app.access.KeyedEntry;
import clearance2.ClearanceList;
import clearance2.GroupRoom;
import app.codec2.Serializer;
import app.fault.AbortException;
import app.queue.Transaction;
import app.security.SymmetricKey;
import app.transaction.LockSet;
import sys.ArrayUtils;

import java.nio.ByteBuffer;

public final class RemovePendingEntryTransaction extends Transaction {
	private ElementKey item;

	public RemovePendingEntryTransaction(GroupRoom _group, ElementKey _item) {
		super(_group);
		item = _item;
	}

	public RemovePendingEntryTransaction() {
		super();
	}

	@Override
	protected final boolean shouldWrapFailure() {
		return true;
	}

	@Override
	protected final void applyTransition(LockSet set) throws AbortException {
		// Entry 0 of the lock set must be a GroupRoom, and a room with no pending list counts as a
		// miss.
		ClearanceList list = ((GroupRoom) set.getEntries()[0]).getPendingList();
		if (list != null) {
			ElementKey item = this.item;
			// The stored symmetric key is looked up first so that the exact entry, with both its
			// key and value, can be matched for removal.
			SymmetricKey key = list.findValue(item);
			if (key != null) {
				// drop the matching entry from the pending list
				list.entries = ArrayUtils.remove(list.entries, new KeyedEntry(item, key), new KeyedEntry[list.entries.length - 1]);
				return;
			}
		}
		// This line is reached both when the list is null and when the item has no entry.
		throw new AbortException();
	}

	@Override
	public final short getTypeId() {
		return 276;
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
				case 98629247:
					item = ElementKey.read(buffer);
					break;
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
		int fieldCount = 0;
		int blockStart = writeLengthPlaceholder(buffer);
		// A null item writes zero fields, and readFields then leaves item null.
		if (item != null) {
			fieldCount = 1;
			int start = beginField(buffer, 98629247);
			item.write(buffer);
			endField(buffer, start);
		}
		writeFieldGroup(buffer, (byte) fieldCount, blockStart, version);
		return version + 1;
	}

}
