/*
 * A transaction, type id 210, that marks the group room at the first lock set entry as active. It
 * carries no fields of its own: readFields passes every header to the extra-field handling, and
 * writeFields writes a group with a zero count. Both return the parent's result plus one.
 */
package app.messages;

import app.codec2.Serializer;
import app.queue.Transaction;
import app.transaction.LockSet;
import clearance2.GroupRoom;

import java.nio.ByteBuffer;

public final class FinishMessage extends Transaction {

	@Override
	protected final void applyTransition(LockSet set) {
		// Entry 0 must be a GroupRoom, otherwise the cast throws.
		GroupRoom file = (GroupRoom) set.getEntries()[0];
		file.setStatusActive();
	}

	@Override
	public final short getTypeId() {
		return 210;
	}

	@Override
	public final int readFields(ByteBuffer slab) {
		int parentLength$ = super.readFields(slab);
		byte headerLength$ = slab.get();
		// Every header is handled by addExtraField, since this class reads no tags itself.
		for (int $ = 0; $ < headerLength$; ++$) {
			int typeId$ = Serializer.readKey(slab);
			int headerTag$ = slab.getInt();
			int fieldStart$ = slab.position();
			addExtraField(slab, typeId$, headerTag$, parentLength$);
			readExtraField(slab, fieldStart$, typeId$, headerTag$);
		}

		return parentLength$ + 1;
	}

	@Override
	public final int writeFields(ByteBuffer slab) {
		int beginOffset$ = super.writeFields(slab);
		byte fieldTag$ = (byte) 0;
		int placeholder$ = writeLengthPlaceholder(slab);
		writeFieldGroup(slab, fieldTag$, placeholder$, beginOffset$);
		return beginOffset$ + 1;
	}
}
