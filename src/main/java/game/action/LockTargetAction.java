/*
 * Adds a folder's key to friend categories so that their owners gain access to an encrypted
 * folder. The TargetLockHandler created in the constructor is added as a stage through addStages.
 * While running, the handler stores a recovered folder key or an error on this action's package
 * fields. applyTransition reads those fields, makes a new key pair if storage has none, and then
 * updates each category. readFields and writeFields carry only the required and optional key
 * lists.
 */
package game.action;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.crypto.KeyPair;
import app.crypto.PrivateKey;
import errors.ElementException;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.fault.FacadeBaseException;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.transaction.LockSet;
import security.clearance.FriendCategory;
import sys.ArrayUtils;
import sys.Time;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Encrypts a folder for one or multiple users
 */
public class LockTargetAction extends Transaction {
	private List<ElementKey> requiredItems;
	private List<ElementKey> optionalItems;
	PrivateKey folderKey;
	ElementException conflictError;
	private TargetFinder listener;

	public LockTargetAction(EncryptedFolder folder, List<ElementKey> _requiredItems, List<ElementKey> _optionalItems) {
		// The lock keys are the required keys followed by the optional keys, concatenated into a
		// new array sized to hold both lists.
		super(folder.getSession(), folder.getUser(), folder.getOwner(), ArrayUtils
				.concat(_requiredItems.toArray(new ElementKey[0]), _optionalItems.toArray(new ElementKey[0]), new ElementKey[_requiredItems.size() + _optionalItems.size()]));
		requiredItems = _requiredItems;
		optionalItems = _optionalItems;
		listener = new TargetLockHandler(this, folder);
	}

	/**
	 * Leaves every field null; readFields fills the two item lists.
	 */
	public LockTargetAction() {
	}

	@Override
	public final void addStages(ArrayList<TargetFinder> listeners) {
		super.addStages(listeners);
		// The handler is appended after the base stages.
		listeners.add(listener);
	}

	@Override
	protected final void applyTransition(LockSet set) throws ElementException, FacadeBaseException {
		// Entry 0 must be the folder and every later entry a FriendCategory, or the casts throw
		// ClassCastException.
		Element[] els = set.getEntries();
		EncryptedFolder folder = (EncryptedFolder) els[0];
		ArrayList<FriendCategory> categories = new ArrayList<FriendCategory>(els.length - 1);
		for (int i = 1; i < els.length; i++) {
			categories.add((FriendCategory) els[i]);
		}
		// Storage that is still encrypted with no recovered folder key is reset, unless the handler
		// reported an error, which is rethrown instead.
		if (null != folderKey || !folder.getStorageStrict().hasSigningKey())
			; else {
			if (null != conflictError)
				throw new FacadeBaseException(conflictError);
			else
				folder.getStorageStrict().clearSigningKey();
		}
		// A fresh key pair is made only when storage is unencrypted and there is at least one
		// category and one required item; otherwise folderKey keeps the key recovered by
		// TargetLockHandler.
		if (!folder.getStorageStrict().hasSigningKey() && categories.size() > 0 && requiredItems.size() > 0) { // folder is encrypted by no one
			// A key is only installed on a readable folder; if activateDefault still leaves it
			// unreadable, the transition fails.
			if (!folder.isReadable()) {
				folder.activateDefault();
				if (!folder.isReadable()) {
					throw new FacadeBaseException("Could not activate " + folder + ". Should not happen. :)");
				}
			}
			KeyPair pair = new KeyPair();
			folderKey = pair.privateKey;
			folder.getStorageStrict().setSigningKey(pair.publicKey);
		}
		// Only the low 16 bits of the nanosecond clock survive the cast to short. Every pending
		// entry made in this call shares that one value.
		short version = (short) (int) (Time.nanoTime());
		for (FriendCategory category : categories) {
			// If an owner is in both lists, the required branch wins. Categories whose owner is in
			// neither list are left unchanged.
			if (requiredItems.contains(category.getOwner()))
				category.addPending(folder, folderKey, version);
			else if (optionalItems.contains(category.getOwner()))
				category.grantAccess(folder);
		}
		set.addElement(folder.getSessionInfo());
		// The change set is recorded only when countMatching finds something in the set and at
		// least one category exists. References are collected from the first category alone.
		if (folder.countMatching(false, set) > 0 && categories.size() > 0) {
			HashSet<ElementKey> trans = new HashSet<ElementKey>();
			categories.get(0).collectRefs(trans);
			recordChangeSet(folder, trans, set);
		}
	}

	@Override
	public final short getTypeId() {
		return 291;
	}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int version = super.readFields(buffer);
		// Each field carries a size, an id and a body. finishField gets the body's start position
		// and size so that it can settle the buffer position after each field, including unknown
		// ids passed to readUnknownField.
		byte fieldCount = buffer.get();
		for (int i = 0; i < fieldCount; i++) {
			int size = Serializer.readFieldSize(buffer);
			int fieldId = buffer.getInt();
			int position = buffer.position();
			switch (fieldId) {
				case -1765882476: {
					int count = Serializer.readCount(buffer);
					requiredItems = new ArrayList<>(count);
					for (int j = 0; j < count; j++) {
						ElementKey key = ElementKey.read(buffer);
						requiredItems.add(key);
					}
					break;
				}
				case 446607885: {
					int count = Serializer.readCount(buffer);
					optionalItems = new ArrayList<>(count);
					for (int j = 0; j < count; j++) {
						ElementKey key = ElementKey.read(buffer);
						optionalItems.add(key);
					}
					break;
				}
				default:
					readUnknownField(buffer, size, fieldId, version);
					break;
			}
			finishField(buffer, position, size, fieldId);
		}
		return version + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		int version = super.writeFields(buffer);
		int fieldCount = 0;
		// The length and field count are not known yet, so a placeholder is written now and
		// writeFieldGroup fills it in at the end.
		int blockStart = writeLengthPlaceholder(buffer);
		if (requiredItems != null) {
			int start = beginField(buffer, -1765882476);
			int size = requiredItems.size();
			Serializer.writeCount(size, buffer);
			for (ElementKey key : requiredItems) {
				key.write(buffer);
				// The count is decremented per key so that the assert confirms the count written
				// matches the keys written.
				size--;
			}
			assert size == 0;
			endField(buffer, start);
			// A null list writes no field. fieldCount therefore ends as 0, 1 or 2, and the
			// optional-list branch increments from whatever the required branch left.
			fieldCount = 1;
		}
		if (optionalItems != null) {
			fieldCount++;
			int start = beginField(buffer, 446607885);
			int size = optionalItems.size();
			Serializer.writeCount(size, buffer);
			for (ElementKey key : optionalItems) {
				key.write(buffer);
				size--;
			}
			assert size == 0;
			endField(buffer, start);
		}
		writeFieldGroup(buffer, (byte) fieldCount, blockStart, version);
		return version + 1;
	}

}
