/*
 * Builds a new group inside one transaction and records the creator's membership link.
 * applyTransition creates a folder, a group, an all-members group, a creator member and a
 * clearance list, adds each one to the lock set, and links them through parent and slot entries.
 * The folder, the group and the all-members group all get the same createDefault key. The method
 * ends by preparing an ItemBatch holding one PairInvite, which getLockHook returns. After commit,
 * applyCommit takes the first returned relation, clears the header items and starts a
 * MemberConfirmCommand for it.
 */
package app.group2;

import errors.ElementException;
import app.access2.AllMembersGroup;
import app.access2.ClearanceList;
import app.access2.FolderElement;
import app.access2.GroupElement;
import app.access2.KeyedChild;
import app.activity.MarkerRecord;
import app.activity.Record;
import app.change.PairInvite;
import app.change.PairRelation;
import app.codec2.Serializer;
import app.crypto.KeyPairGeneratorThread;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.entity2.SecureElement;
import app.lock.ItemBatch;
import app.lock.request.SerializableSignature;
import app.meta.impl.MetaManager;
import app.notify.NotificationListener;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import clearance2.GroupRoom;
import group.GroupSummary;
import java.nio.ByteBuffer;
import protocol.BaseRuntimeException;
import protocol.InvalidFileNameException;
import lombok.SneakyThrows;
import app.protocol.CryptoException;

@Deprecated
public class GroupCreateCommand extends Transaction {
	/**
	 * Passed to the new folder, and used by readFirst as the signing key.
	 */
	private PrivateKey state;

	GroupSummary channel;

	@Override
	@SneakyThrows({CryptoException.class, ElementException.class})
	protected void applyTransition(LockSet ls) {
		try {
			GroupRoom session = this.session.getGroupRoom();
			SymmetricKey key = SymmetricKey.createDefault();
			FolderElement folderElement = new FolderElement(state, channel, key, session.getSession());
			// The folder's creation time is reused as the owner time here and as the time given to
			// the group and all-members group below.
			folderElement.setOwner(getLoginName(), rootId, folderElement.getCreatedTime());
			ls.addElement(folderElement);
			GroupElement groupElement = new GroupElement(folderElement, folderElement.getCreatedTime(),
					key);
			folderElement.getSlots().addChild(groupElement.getOwner());
			// Folder and group point at each other: the group is a slot child of the folder, and
			// the folder's parent is the group.
			folderElement.setParent(groupElement.getOwner());
			ls.addElement(groupElement);
			AllMembersGroup allMembers = new AllMembersGroup(groupElement,
					folderElement.getCreatedTime(), key);
			groupElement.getSlots().addChild(allMembers.getOwner());
			ls.addElement(allMembers);
			SecureElement publisher = session.getSuperRoom();
			KeyedChild creatorMember = allMembers.createChild(publisher.getOwner(), publisher.getKeyInfo(),
					true);
			allMembers.getSlots().addChild(creatorMember.getOwner());
			ls.addElement(creatorMember);
			SymmetricKey sessionKey = folderElement.fetchRecord().getKey();
			ClearanceList clearances = new ClearanceList(groupElement, folderElement.getOwner());
			// Both entries use the folder record's key. The creator gets true for both trailing
			// flags and the all-members group gets true then false; PermissionChangeCommand fills
			// the same two positions with permitted and delegable.
			clearances.addEntry(creatorMember.getOwner(), publisher.getKeyInfo(), sessionKey, true, true);
			clearances.addEntry(allMembers.getOwner(), allMembers.getPublicKey(), sessionKey, true, false);
			groupElement.getSlots().addChild(clearances.getOwner());
			ls.addElement(clearances);
			// The record is initialised only after the clearance list exists, because it takes the
			// list's owner key.
			folderElement.fetchRecord().initialize(SymmetricKey.createDefault(), null, clearances.getOwner(), policy);
			PairInvite junction = new PairInvite(null, folderElement.getOwner(), publisher.getOwner(), null,
					creatorMember.getOwner());
			// getLockHook asserts that this batch has items, so applyTransition must have run
			// first.
			batch = new ItemBatch(junction);
		} catch (InvalidFileNameException e) {
			throw new BaseRuntimeException(e);
		}
	}

	private ItemBatch batch;
	private KeyPairGeneratorThread policy;

	@Override
	public ItemBatch getLockHook() {
		assert batch.hasItems();
		return batch;
	}

	@Override
	public void applyCommit(MetaManager manager, MetaTransactionResponse event, NotificationListener storage) {
		// Without a session no confirmation is started, but the base commit still runs.
		if (session != null) {
			// Only the first relation is used, and the header is emptied before the base commit
			// sees it.
			PairRelation confirm = event.header.getItems()[0];
			event.header.setItems(new PairRelation[0]);
			GroupRoom session = this.session.getGroupRoom();
			new MemberConfirmCommand(session, confirm.getResultNode(), confirm.getNeighborOf(confirm.getResultNode())).activate();
		}
		super.applyCommit(manager, event, storage);
	}

	@Override
	public Record readFirst(Element[] ls) {
		SerializableSignature sign0 = new SerializableSignature(new GroupSettingsSupplier(this), null, state);
		Record record = new MarkerRecord(sign0);
		return record;
	}

	@Override
	public short getTypeId() {
		return 250;
	}

	@Override
	public final int readFields(ByteBuffer buf) {
		int pos = super.readFields(buf);
		byte count = buf.get();
		for (byte i = 0; i < count; i++) {
			int type = Serializer.readFieldType(buf);
			int id = buf.getInt();
			int dataPos = buf.position();
			// Known ids fill channel and batch; any other id is kept through addExtraField.
			switch (id) {
			case 3237038:
				channel = (GroupSummary) BaseMessage.deserialize(buf);
				break;
			case -785948845:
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
		// Only non-null fields are written. Each one sits behind a header placeholder whose length
		// patchLength fills in after the body.
		if (batch != null) {
			count++;
			final int pos0 = writeHeaderPlaceholder(buf, -785948845);
			batch.toBytes(buf);
			patchLength(buf, pos0);
		}
		if (channel != null) {
			count++;
			final int pos0 = writeHeaderPlaceholder(buf, 3237038);
			channel.toBytes(buf);
			patchLength(buf, pos0);
		}

		writeFieldGroup(buf, count, countPos, pos);

		return pos + 1;
	}
}
