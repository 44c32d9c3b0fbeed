/*
 * Declines a pending pairing. applyTransition drops the legacy mapping for target from the group
 * room at lock-set index 0, and queues a NodeLink with DECLINES status, which getLockHook hands
 * out. After unlocking, unlockAll resolves the folder keyed by target and unlinks it. An
 * ElementException there is swallowed, so a folder that cannot be resolved does not fail the
 * decline.
 */
package app.group2;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access2.FolderElement;
import errors.ElementException;
import app.change.NodeLink;
import app.change.PairStatus;
import app.codec2.Serializer;
import app.entity.Element;
import events2.EventSink;
import app.lock.ItemBatch;
import app.queue.Transaction;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import clearance2.GroupRoom;
import java.nio.ByteBuffer;

@Deprecated
public final class InvitationDeclineCommand extends Transaction {
	private ElementKey target;

	/**
	 * The session goes to the base class; target is the key whose mapping and folder get removed.
	 */
	public InvitationDeclineCommand(GroupRoom session, ElementKey target) {
		super(session);
		this.target = target;
	}

	@Override
	protected void applyTransition(LockSet ls) {
		GroupRoom session = (GroupRoom) ls.getEntries()[0];
		session.removeLegacyMapping(target);
		batch = new ItemBatch(new NodeLink(session.getUser(), null, target, null, PairStatus.DECLINES));
	}

	private ItemBatch batch;

	@Override
	protected ItemBatch getLockHook() {
		return batch;
	}

	@Override
	public void unlockAll(Element[] ls, Element[] unknownUpdate, EventSink storage) {
		// The base unlock runs first, and the folder is unlinked only after it.
		super.unlockAll(ls, unknownUpdate, storage);
		try {
			FolderElement folder = ls[0].getSessionContext().<FolderElement>resolve(new KeyPair(target));
			folder.unlinkSelf();
		} catch (ElementException e1) {
			// Ignore
		}
	}

	@Override
	public short getTypeId() {
		return 254;
	}

	/**
	 * Fields of an instance built here come only from readFields.
	 */
	public InvitationDeclineCommand() {
	}

	@Override
	public final int readFields(ByteBuffer buf) {
		int pos = super.readFields(buf);
		byte count = buf.get();
		for (byte i = 0; i < count; i++) {
			int type = Serializer.readFieldType(buf);
			int id = buf.getInt();
			int dataPos = buf.position();
			// These two field ids are the same ones MemberConfirmCommand uses for its target and
			// its batch.
			switch (id) {
			case 506342240:
				target = ElementKey.read(buf);
				break;
			case -1420601579:
				batch = (ItemBatch) BaseMessage.deserialize(buf);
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
		// A field is written only when it is non-null, so an instance that was neither built with
		// a target nor read writes no fields.
		if (batch != null) {
			count++;
			final int pos0 = writeHeaderPlaceholder(buf, -1420601579);
			batch.toBytes(buf);
			patchLength(buf, pos0);
		}
		if (target != null) {
			count++;
			final int pos0 = writeHeaderPlaceholder(buf, 506342240);
			target.write(buf);
			patchLength(buf, pos0);
		}

		writeFieldGroup(buf, count, countPos, pos);

		return pos + 1;
	}
}
