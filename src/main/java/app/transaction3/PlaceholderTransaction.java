/*
 * Holds a transaction with type id 150 and a translated name. It reads and writes no fields of its
 * own and passes any stored ones to addExtraField. applyTransition always throws, so the
 * transaction can be serialized but never applied.
 */
package app.transaction3;

import app.codec2.Serializer;
import app.queue.Transaction;
import app.resources.Messages;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public final class PlaceholderTransaction extends Transaction {
	
	/**
	 * @return typeId for {@link PlaceholderTransaction}.
	 */
	@Override
	public final short getTypeId() {
		return 150;
	}
	
	@Override
	public final String getName() {
		return Messages.translate("Transaction.150");
	}

	@Override
	protected final void applyTransition(LockSet lockSet) {
		throw new RuntimeException();
	}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int level = super.readFields(buffer);
		byte fieldCount = buffer.get();
		for (int i = 0; i < fieldCount; i++) {
			int size = Serializer.readSize(buffer);
			int fieldId = buffer.getInt();
			int position = buffer.position();
			addExtraField(buffer, size, fieldId, level);
			readExtraField(buffer, position, size, fieldId);
		}
		return level + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		int level = super.writeFields(buffer);
		writeFieldGroup(buffer, (byte) 0, writeLengthPlaceholder(buffer), level);
		return level + 1;
	}
	
}
