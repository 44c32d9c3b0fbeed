package app.group.transaction;

import app.access.AccessLevel;
import app.access.ElementKey;
import app.access.Privilege;
import app.codec2.Serializer;
import app.entity.Element;
import errors.ConnectionError;
import app.fault.SilentAbortException;
import app.group.GroupElement;
import app.group.GroupRoles;
import app.group.Role;
import app.queue.Transaction;
import app.security.KeysetName;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

/**
 * Updates the default role, member names and access levels of a group,
 * and aborts silently if nothing changed.
 */
public final class UpdateAccessRightsTransaction extends Transaction {
	private KeysetName signature;
	private boolean adminOnly;
	private ElementKey subjectId;
	private ElementKey[] memberIds;
	private String[] tags;
	private AccessLevel[] accessRights;
	private boolean useSignature;

	@Override
	protected final Privilege[] toLevels(Element[] items) {
		// The same privilege is required whatever items are locked.
		return new Privilege[] { Privilege.MANAGE_ACCESS_RIGHTS };
	}

	@Override
	protected final void applyTransition(LockSet items) throws ConnectionError, SilentAbortException {
		GroupElement group = (GroupElement)items.getEntries()[0];
		// Each update is combined with |=, so every call runs even after an earlier one reported a
		// change.
		boolean accepted = false;
		GroupRoles groupRoles = group.getGroupRoles();
		if (subjectId != null)
			accepted |= groupRoles.changeDefaultRole(group.requireAdminRole(), group.getStorageStrict().getPassword(), subjectId);
		if (memberIds != null) {
			Role defaultGroup = group.getDefaultRole();
			// The tags and accessRights arrays are indexed in step with memberIds and must be at
			// least as long.
			for (int i = 0; i < memberIds.length; i++) {
				Role member = group.getUnlockedRole(memberIds[i]);
				accepted |= member.renameTo(tags[i]);
				// Levels are set relative to the default role's default key.
				accepted |= member.setLevel(accessRights[i], defaultGroup.getKey());
			}
		}
		// Outside the root element the signature and group secret are updated as well.
		if (adminOnly && !group.isRootElement()) {
			accepted |= group.getStorageStrict().setPassword(signature);
			// The signature is passed to the secret rotation only when useSignature is set.
			// Otherwise null is passed.
			accepted |= groupRoles.rotateGroupSecret(group.requireAdminRole(), useSignature ? signature : null);
			// With no change at all the transaction aborts silently, so nothing is committed.
			if (!accepted)
				throw new SilentAbortException();
		}
		else {
			if (!accepted)
				throw new SilentAbortException();
		}
	}

	@Override
	public final short getTypeId() { return 180; }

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
			addExtraField(buffer, fieldId, extraType, fieldCount);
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
		extraCount = 0;
		writeFieldGroup(buffer, (byte)extraCount, fieldPos, fieldCount);
		fieldCount++;
		return fieldCount;
	}

}
