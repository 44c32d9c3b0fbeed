package app.group.transaction;

import app.group.GroupElement;
import app.lock.BaseMessage;
import app.queue.Transaction;
import message2.NamedState;
import app.codec2.Serializer;
import app.transaction.LockSet;
import codec.ServerClock;

import java.nio.ByteBuffer;

/**
 * Turns sharing for this group on or off, creating the shared state
 * when sharing is enabled.
 */
public final class SetSharedStateTransaction extends Transaction {
	private boolean enabled;
	private NamedState sharedState;

	@Override
	protected final void applyTransition(LockSet items) {
		GroupElement group = (GroupElement)items.getEntries()[0];
		// Indexes are updated for both states, before the shared state is touched.
		group.indexesFor(enabled);
		if (enabled) {
			// Create the shared state if the group has none yet.
			if (group.getOwnerLogin() == null)
				group.setOwner(getLoginName(), rootId, ServerClock.currentTime());
			sharedState = new NamedState(group.getOwner(), group.getOwnerLogin().getId());
		}
	}

	@Override
   protected final BaseMessage getPreCommitHook() {
		return sharedState;
	}
	
	@Override
	public final short getTypeId() { return 181; }

	/**
	 * @param buffer the data source for the object
	 * @return the count of the fields contained in the buffer
	 */
	@Override
	public final int readFields(ByteBuffer buffer) {
		int fieldCount = super.readFields(buffer);
		int extraCount = (int)buffer.get();
		int remaining = 0;
		while (remaining < extraCount) {
			remaining++;
			int fieldId = Serializer.readFieldId(buffer);
			int extraType = buffer.getInt();
			int startPosition = buffer.position();
			// The tag must match the one written in writeFields. Records with other tags are
			// kept through addExtraField.
			switch (extraType) {
				case -1420601579:
					sharedState = (NamedState)BaseMessage.deserialize(buffer);
					break;
				default:
					addExtraField(buffer, fieldId, extraType, fieldCount);
			}

			readExtraField(buffer, startPosition, fieldId, extraType);
		}
		fieldCount++;
		return fieldCount;
	}
	
	/**
	 * @return the number of properties to be written out to the buffer
	 */
	@Override
	public final int writeFields(ByteBuffer buffer) {
		int fieldCount = super.writeFields(buffer);
		int extraCount = 0, fieldPos;
		fieldPos = writeLengthPlaceholder(buffer);
		// The state record is written only when sharedState is set, so a disabled group's
		// transaction carries no extra record.
		if (sharedState != null) {
			extraCount++;
			int startPosition = writeHeaderPlaceholder(buffer, -1420601579);
			sharedState.toBytes(buffer);
			patchLength(buffer, startPosition);
		}
		// The record count is stored as one byte.
		writeFieldGroup(buffer, (byte)extraCount, fieldPos, fieldCount);
		fieldCount++;
		return fieldCount;
	}

}
