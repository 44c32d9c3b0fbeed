/*
 * Deletes a member from a group's role. applyTransition removes member's entry from every
 * clearance list after lock-set index 0, refusing the change if a list would lose its last
 * writable entry, and then removes member from the group's slots. RoleDeleteFilter feeds this
 * command: it sets roleMembers, which serve as dependency keys, and roleEntry, which must be
 * flagged for the deletion to go ahead. readFirst signs a ListRecord with the group's encryption
 * key. The command asks for INVITE_MEMBERS and may be retried.
 */
package app.group2;

import app.access.ElementKey;
import app.access.Privilege;
import app.access2.ClearanceList;
import app.access2.GroupElement;
import app.access2.KeyedChild;
import app.activity.ListRecord;
import app.activity.Record;
import app.codec2.Serializer;
import app.conflict.ItemPreconditionException;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.fault.FacadeException;
import app.lock.request.SerializableSignature;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class RoleDeleteCommand extends Transaction {
	@Override
	public void addStages(ArrayList<TargetFinder> stages) {
		super.addStages(stages);
		stages.add(new RoleDeleteFilter(this));
	}

	@Override
	protected boolean isRetryable() {
		return true;
	}

	@Override
	protected Privilege[] toLevels(Element[] ls) {
		// The same single privilege is requested whatever the lock set holds.
		return new Privilege[] { Privilege.INVITE_MEMBERS };
	}

	@Override
	public ElementKey[] getDependencyKeys() {
		// These are set by RoleDeleteFilter or by readFields, and are null before either.
		return roleMembers;
	}

	/**
	 * Key of the member being removed; RoleDeleteFilter also reads it to choose targets.
	 */
	ElementKey member;
	ElementKey[] roleMembers;
	KeyedChild roleEntry;
	private PrivateKey signingKey;
	private ElementKey previousOwner;

	@Override
	protected void applyTransition(LockSet ls) throws FacadeException, ItemPreconditionException {
		GroupElement group = (GroupElement) ls.getEntries()[0];
		// roleEntry is found by RoleDeleteFilter.lockState, and only a flagged entry may delete
		// the role.
		if (roleEntry == null || !roleEntry.isFlagged())
			throw new FacadeException(new IllegalStateException("You are not role administrator and thus can not delete the role"));
		// Example: with clearance lists A and B both holding member, each loses the entry. If
		// member held B's last writable entry, an ItemPreconditionException naming member is
		// thrown.
		for (int i = 1; i < ls.getEntries().length; i++) {
			Element element = ls.getEntries()[i];
			if (element instanceof ClearanceList) {
				ClearanceList clearances = (ClearanceList) element;
				boolean found = clearances.removeEntry(member);
				assert found;
				if (!clearances.hasWritable())
					throw new ItemPreconditionException(member);
			}
		}
		// previousOwner and signingKey are captured for readFirst, which signs with signingKey.
		previousOwner = group.getSessionInfo().getLegacyMapping(group.getUser());
		signingKey = group.getSessionInfo().getEncryptionKeyValue();
		// The slot is removed last, after every list has passed its check.
		group.getSlots().removeChild(member);
	}

	@Override
	public Record readFirst(Element[] ls) {
		SerializableSignature sign0 = new SerializableSignature(new RoleSupplier(this), null, signingKey);
		ArrayList<ElementKey> keys = new ArrayList<>();
		// Keys are recorded in this order: the role entry's owner, then the previous owner.
		keys.add(roleEntry.getOwner());
		keys.add(previousOwner);
		Record record = new ListRecord(sign0, keys);
		return record;
	}

	@Override
	public short getTypeId() {
		return 260;
	}

	@Override
	public final int readFields(ByteBuffer buf) {
		int pos = super.readFields(buf);
		byte count = buf.get();
		for (byte i = 0; i < count; i++) {
			int type = Serializer.readFieldType(buf);
			int id = buf.getInt();
			int dataPos = buf.position();
			switch (id) {
			case 1767179308:
				roleEntry = (KeyedChild) BaseMessage.deserialize(buf);
				break;
			case 1376864777:
				member = ElementKey.read(buf);
				break;
			case -358574491:
				// roleMembers are read as a count followed by that many keys, matching
				// writeFields.
				int len = Serializer.readCount(buf);
				roleMembers = new ElementKey[len];
				for (int i1 = 0; i1 < len; i1++) {
					ElementKey value = ElementKey.read(buf);
					roleMembers[i1] = value;
				}
				break;
			default:
				addExtraField(buf, type, id, pos);
			}
			readExtraField(buf, dataPos, type, id);
		}
		return pos + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buf) {
		int pos = super.writeFields(buf);
		byte count = 0;
		int countPos = writeLengthPlaceholder(buf);
		if (roleMembers != null) {
			count++;
			final int pos0 = writeHeaderPlaceholder(buf, -358574491);
			Serializer.writeCount(roleMembers.length, buf);
			for (ElementKey element : roleMembers)
				element.write(buf);
			patchLength(buf, pos0);
		}
		if (roleEntry != null) {
			count++;
			final int pos0 = writeHeaderPlaceholder(buf, 1767179308);
			roleEntry.toBytes(buf);
			patchLength(buf, pos0);
		}
		if (member != null) {
			count++;
			final int pos0 = writeHeaderPlaceholder(buf, 1376864777);
			member.write(buf);
			patchLength(buf, pos0);
		}

		writeFieldGroup(buf, count, countPos, pos);

		return pos + 1;
	}
}
