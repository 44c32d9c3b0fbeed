/*
 * Creates a named friend category owned by the group's user and records the handle that the
 * group's access list returns for its grant. The serialized form holds only the base class's
 * fields, so name and handle are not written.
 */
package transaction2;

import app.codec2.Serializer;

import app.queue.Transaction;

import app.transaction.LockSet;

import clearance2.GroupRoom;

import security.clearance.NamedFriendCategory;

import java.nio.ByteBuffer;

/**
 {@link Transaction} that creates a named friend category for the group's
 user and records the handle returned by the access list.
 */
public final class CreateTransaction extends Transaction {
	private String name;
	private int handle;

	/**
	 * The group is taken from the first lock entry of the lock set.
	 */
	@Override protected final void applyTransition(LockSet lPack) {
		GroupRoom group = (GroupRoom) lPack.getEntries()[0];
		// Generate the category
		NamedFriendCategory cat = new NamedFriendCategory(group.getUser(),
				name, session);
		// The category is registered with the lock set, and then its id goes to addGrant, whose
		// return value becomes handle.
		lPack.addElement(cat);
		// Add relationship
		this.handle = group.getAccessList().addGrant(cat.getId());
	}

    @Override public final short getTypeId() {return 186;}
    public CreateTransaction() {super();}
	@Override
	public final int readFields(ByteBuffer in) {
		int len = super.readFields(in);
		int numFields = in.get();
		for (int i = 0; i < numFields; i++) {
			int fieldSize = Serializer.readFieldSize(in);
			int fieldId = in.getInt();
			int fieldStart = in.position();
			switch(fieldId) {
			default: addExtraField(in, fieldSize, fieldId, len);
			}
			readExtraField(in, fieldStart, fieldSize, fieldId);
		}
		return 1 + len;
	}	
	@Override
	public final int writeFields(ByteBuffer buf) {
		int len = super.writeFields(buf);
		int fields = 0;
		int fieldsPos = writeLengthPlaceholder(buf);
		writeFieldGroup(buf, (byte)fields, fieldsPos, len);
		return 1 + len;
	}
}
