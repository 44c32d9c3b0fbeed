/*
 * Confirms a pairing. applyTransition maps target to issuer in the group room at lock-set index 0,
 * and queues a NodeLink from the root id to target with CONFIRMED status, which getLockHook
 * returns. GroupCreateCommand starts this command after its commit. On completion the listener is
 * asked to refresh, but only when target is set.
 */
package app.group2;

import app.access.ElementKey;
import app.change.NodeLink;
import app.change.PairStatus;
import app.codec2.Serializer;
import app.lock.ItemBatch;
import app.lock.rule.TargetFinder;
import app.notify.NotificationListener;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import clearance2.GroupRoom;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class MemberConfirmCommand extends Transaction {
	@Override
	protected boolean shouldWrapFailure() {
		return false;
	}

	ElementKey target;
	ElementKey issuer;

	public MemberConfirmCommand(GroupRoom session, ElementKey target, ElementKey issuer) {
		super(session);
		this.target = target;
		this.issuer = issuer;
	}

	@Override
	public void addStages(ArrayList<TargetFinder> stages) {
		super.addStages(stages);
	}

	@Override
	protected void applyTransition(LockSet ls) {
		GroupRoom session = (GroupRoom) ls.getEntries()[0];
		session.addLegacyMapping(target, issuer);
		confirmation = new ItemBatch(new NodeLink(rootId, null, target, null, PairStatus.CONFIRMED));
	}

	@Override
	public void onCompleted(MetaTransactionResponse response, NotificationListener storage) {
		super.onCompleted(response, storage);
		// A command read without a target skips the refresh.
		if (target != null)
			storage.onRefresh();
	}

	private ItemBatch confirmation;

	@Override
	protected ItemBatch getLockHook() {
		return confirmation;
	}

	@Override
	public short getTypeId() {
		return 252;
	}

	/**
	 * Fields of an instance built here come only from readFields.
	 */
	public MemberConfirmCommand() {
	}

	@Override
	public final int readFields(ByteBuffer buf) {
		int pos = super.readFields(buf);
		byte count = buf.get();
		for (byte i = 0; i < count; i++) {
			int type = Serializer.readFieldType(buf);
			int id = buf.getInt();
			int dataPos = buf.position();
			// readFields dispatches on the id, so the fields may arrive in any order, not only the
			// order writeFields uses.
			switch (id) {
			case 506342240:
				target = ElementKey.read(buf);
				break;
			case -1097765833:
				issuer = ElementKey.read(buf);
				break;
			case -1420601579:
				confirmation = (ItemBatch) BaseMessage.deserialize(buf);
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
		// Fields are written in the order confirmation, issuer, target, and each is written only
		// when non-null.
		if (confirmation != null) {
			count++;
			final int pos0 = writeHeaderPlaceholder(buf, -1420601579);
			confirmation.toBytes(buf);
			patchLength(buf, pos0);
		}
		if (issuer != null) {
			count++;
			final int pos0 = writeHeaderPlaceholder(buf, -1097765833);
			issuer.write(buf);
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
