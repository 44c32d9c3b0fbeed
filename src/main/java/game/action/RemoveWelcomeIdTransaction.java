/*
 * Removes one welcome id from a company element. The transition fails with AbortException when the
 * element reports that nothing was removed. The id key is the only field serialized.
 */
package game.action;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.entity2.CompanyElement;
import app.fault.AbortException;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public final class RemoveWelcomeIdTransaction extends Transaction {
	private ElementKey item;

	public RemoveWelcomeIdTransaction(CompanyElement _group, ElementKey _item) {
		super(_group);
		item = _item;
	}

	public RemoveWelcomeIdTransaction() {
		super();
	}

	@Override
	protected final boolean shouldWrapFailure() {
		return true;
	}

	@Override
	protected final void applyTransition(LockSet set) throws AbortException {
		// Entry 0 must be a CompanyElement. A false result from removeWelcomeId means the id was
		// not removed, and it turns into an AbortException.
		if (!((CompanyElement) set.getEntries()[0]).removeWelcomeId(item))
			throw new AbortException();
	}

	@Override
	public final short getTypeId() {
		return 273;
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
				// This id matches the one used in writeFields below, so a round trip restores
				// item.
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
		// A null item writes zero fields, so a read-back transaction keeps item null.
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
