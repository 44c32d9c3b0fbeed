/*
 * Moves a member's entry from the role it is in now to the role given to the constructor.
 * applyTransition first lets the approvals stage restore and apply its substitutions. It then
 * removes the entry from the old role's page and checks that the admin role still has primary
 * entries. Next it adds a new AuthKey to a page of the target role, carrying over the old
 * confirmation. The admin role's key info is saved as groupSecret when it is involved, and
 * readFirst then uses it for a signed marker. roleUpdate and groupSecret both persist as tagged
 * extra fields.
 */
package app.group.transaction;

import app.access.ElementKey;
import app.access.KeyPair;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.entity.SessionView;
import app.entity2.SecureElement;
import app.activity.MarkerRecord;
import app.activity.Record;
import app.conflict.ItemPreconditionException;
import errors.ConnectionError;
import app.fault.FacadeBaseException;
import app.group.BTreeHeader;
import app.group.EntryPage;
import app.group.GroupElement;
import app.group.Role;
import app.group.ValueLeaf;
import app.lock.ArrayMessage;
import app.lock.request.SerializableSignature;
import app.lock.rule.TargetFinder;
import app.policy.MappedSubstitution;
import app.protocol.CryptoException;
import app.queue.Transaction;
import app.resources.Messages;
import app.serial.reader.BaseMessage;
import app.codec2.Serializer;
import app.group.AuthKey;
import app.transaction.LockSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import lombok.SneakyThrows;
import errors.ElementException;

/**
 * Moves a member's entry from its current role to the given role,
 * keeping at least one admin in the group.
 */
public class SetMemberRoleTransaction extends Transaction {
	/**
	 * Set from the class's assertion status, so the AssertionError checks below run only when
	 * assertions are enabled.
	 */
	static final boolean assertionsDisabled = !SetMemberRoleTransaction.class.desiredAssertionStatus();
	private ElementKey memberId;
	private ElementKey ownerId;
	private ArrayMessage roleUpdate;
	private PrivateKey groupSecret;
	private MappedSubstitution approvals;
	
	public SetMemberRoleTransaction(SessionView session, ElementKey groupId,
			ElementKey ownerId, ElementKey listRef, ElementKey entryRef, ElementKey keysetId, Role role) {
		// The target role's last page is read here, when the transaction is built, not when it is
		// applied.
		super(session, groupId, groupId, listRef, role.getStore().getLastPage(), entryRef);
		// The approvals stage starts out with no substitutions for keysetId.
		this.approvals = new MappedSubstitution(keysetId, Collections.<ElementKey>emptySet());
		this.memberId = role.getOwner();
		this.ownerId = ownerId;
	}

	@Override
   protected final ArrayMessage getPostCommitHook() {
		// This stays null unless applyTransition saw the member leave or join a group-admin role,
		// or a deserialized value was restored.
		return roleUpdate;
	}
	
	@Override
	public final void addStages(ArrayList<TargetFinder> stages) {
		super.addStages(stages);
		// The approvals stage is added after the base stages.
		stages.add(approvals);
	}

	@Override
   public final String getName() {
	   return Messages.translate("Transaction.172");
   }

	@Override
	@SneakyThrows(ElementException.class)
	protected final void applyTransition(LockSet items) throws ConnectionError, FacadeBaseException {
		Element[] entries = items.getEntries();
		GroupElement group = (GroupElement)entries[0];
		EntryPage entryPage = (EntryPage)entries[1];
		ValueLeaf role = (ValueLeaf)entries[3];
		SecureElement keyset = (SecureElement)group.getCache().getMeta(new KeyPair(ownerId,ownerId));
		
		// The leaf's next node must still equal the approvals root, or the transition aborts and
		// reports that node.
		if (!role.getNextNode().equals(approvals.getRootItem()))
			throw new ItemPreconditionException(role.getNextNode());
		Role admin = group.requireAdminRole();
		approvals.restoreItems(items, group);
		if (approvals.hasSubstitutions()) {
			if (!assertionsDisabled && !approvals.substitutions.containsKey(role.getOwner())) throw new AssertionError();
			// groupSecret is kept only when the approvals root is the admin role. A non-null
			// groupSecret later switches readFirst to a signed marker record.
			if (approvals.getRootItem().equals(admin.getOwner()))
				groupSecret = admin.getKeyInfo();
			approvals.applySubstitutions(group, items);
		}
		// The leaf's next node is the member's current role. The removed AuthKey is kept so its
		// confirmed state can pass to the new entry.
		ElementKey removeContactId = role.getNextNode();
		Role removeRole = group.getRole(removeContactId);
		AuthKey oldNode = entryPage.removeEntry(removeRole.getStore(), role.getOwner());
		// Verify that we still have at least one admin.
		if (removeContactId.equals(admin.getOwner())
				&& admin.getStore().getPrimaryCount() == 0)
			throw new ItemPreconditionException(Messages.translate("SetMemberRoleTransaction.AtLeastOneAdmin"), admin.getOwner()); //$NON-NLS-1$
		// Add the member to the list after everything else succeeds.
		Role groupAdmin = group.getUnlockedRole(memberId);
		// splitIfFull gives the page that receives the entry, so the leaf is pointed at that page
		// before it is initialized.
		EntryPage groupPage = groupAdmin.getStore().splitIfFull(group, items);
		role.setNodeKey(groupPage);
		role.initialize(keyset, groupAdmin, groupPage.getOwner());
		try {
			EntryPage masterPage = entryPage;
			AuthKey memberInfo = new AuthKey(role.getOwner(), groupAdmin.getStore().applyTransform(group.fetchState()), keyset.getOwner());
			
			BTreeHeader groupStore = groupAdmin.getStore();
			groupPage.addEntry(groupStore, memberInfo);
			// The new entry is confirmed only if the old one was.
			if (oldNode.isConfirmed()) memberInfo.markConfirmed(groupStore);

			// The update message is built from the admin-side role and its page: the old role when
			// leaving admin, the new one when joining. The assertion forbids both being
			// group-admin roles.
			if (removeRole.isGroupAdmin()) {
				if (!assertionsDisabled && groupAdmin.isGroupAdmin()) throw new AssertionError();
				roleUpdate = ArrayMessage.createFrom(removeRole, group.fetchState(), masterPage);
			} else if (groupAdmin.isGroupAdmin()) {
				roleUpdate = ArrayMessage.createFrom(groupAdmin, group.fetchState(), groupPage);
			}
		} catch (CryptoException e) {
			throw new FacadeBaseException(e);
		}
	}
	
	@Override
	public final Record readFirst(Element[] stateArray) throws ConnectionError {
		// Without a saved group secret, the base record is used.
		if (groupSecret == null)
			return super.readFirst(stateArray);
		else {
			GroupElement group = (GroupElement)stateArray[0];
			return new MarkerRecord(new SerializableSignature(group.requireAdminRole(), group.getOwner(), groupSecret));
		}
	}

	@Override
	public final short getTypeId() { return 172; }

	/**
	 * Dummy constructor for deserialization purposes.
	 */
	public SetMemberRoleTransaction() {}

	/**
	 * @param buffer the data source for the object
	 * @return the count of the fields contained in the buffer
	 */
	@Override
	public final int readFields(ByteBuffer buffer) {
		int fieldCount = super.readFields(buffer);
		// The record count is one signed byte, matching the byte cast in writeFields.
		int extraCount = (int)buffer.get();
		int remaining = 0;
		while (remaining < extraCount) {
			remaining++;
			int fieldId = Serializer.readFieldId(buffer);
			int extraType = buffer.getInt();
			int startPosition = buffer.position();
			// Known tags restore roleUpdate and groupSecret and must match the tags written in
			// writeFields. Unknown tags are kept unchanged.
			switch (extraType) {
				case -1422235900:
					roleUpdate = (ArrayMessage)BaseMessage.deserialize(buffer);
					break;
				case 1391929303:
					groupSecret = PrivateKey.decode(buffer);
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
		// A length placeholder goes in before any record, and writeFieldGroup fills in the count
		// and the length afterwards.
		fieldPos = writeLengthPlaceholder(buffer);
		if (roleUpdate != null) {
			extraCount++;
			// Each record's header is written with a placeholder length, and patchLength corrects
			// it once the body is written.
			int startPosition = writeHeaderPlaceholder(buffer, -1422235900);
			roleUpdate.toBytes(buffer);
			patchLength(buffer, startPosition);
		}
		if (groupSecret != null) {
			extraCount++;
			int startPosition = writeHeaderPlaceholder(buffer, 1391929303);
			groupSecret.writeTo(buffer);
			patchLength(buffer, startPosition);
		}
		writeFieldGroup(buffer, (byte)extraCount, fieldPos, fieldCount);
		// The whole extra group counts as one field, just as readFields counts it.
		fieldCount++;
		return fieldCount;
	}

}
