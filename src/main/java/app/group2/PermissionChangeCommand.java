/*
 * Sets one user's permission flags on a clearance list, and adds an entry when the user has none.
 * applyTransition asks the ClearanceManager for the caller's matching entries and refuses if there
 * are none. It then looks for the user's own entry and records the member of the first remaining
 * match as holder. readFirst signs a ListRecord over holder with the key captured in
 * applyTransition. PermissionTargetFilter, added as a stage, picks the folder keys to lock.
 */
package app.group2;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access2.ClearanceEntry;
import app.access2.ClearanceList;
import app.activity.ListRecord;
import app.activity.Record;
import app.access2.KeyedChild;
import app.codec2.IndexPair;
import app.codec2.Serializer;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.fault.FacadeBaseException;
import app.lock.request.SerializableSignature;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.transaction.LockSet;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import protocol.ResponseMessage;
import sharing.ClearanceManager;
import lombok.SneakyThrows;
import errors.ElementException;
import app.protocol.CryptoException;

public final class PermissionChangeCommand extends Transaction {
	@Override
	public void addStages(ArrayList<TargetFinder> stages) {
		super.addStages(stages);
		stages.add(new PermissionTargetFilter(this));
	}

	private ElementKey holder;

	private PrivateKey signingKey;
	private boolean permitted;
	private boolean delegable;
	private ElementKey user;
	private PublicKey policy;

	@Override
	@SneakyThrows({ElementException.class, CryptoException.class})
	protected void applyTransition(LockSet ls) throws FacadeBaseException {
		ClearanceList clearances = (ClearanceList) ls.getEntries()[0];
		// Captured so that readFirst can sign with it.
		signingKey = clearances.getSessionInfo().getEncryptionKeyValue();
		final ClearanceManager algorithm = session.getClearanceManager();
		// Copied into a new list so that the loop below can remove items from it.
		List<IndexPair<ClearanceEntry, KeyedChild>> entries = new ArrayList<>(algorithm.findEntries(clearances));
		if (entries.isEmpty())
			throw new FacadeBaseException(new IllegalStateException("You have not the right to change permissions"));
		ClearanceEntry user0 = null;
		// A match counts as the user's own entry when its owner is user and the child's owner or
		// node key is user. With delegable false that match becomes user0 and is dropped from
		// entries, because it is about to lose the right; with delegable true it stays.
		for (Iterator<IndexPair<ClearanceEntry, KeyedChild>> iterator = entries.iterator(); iterator.hasNext();) {
			IndexPair<ClearanceEntry, KeyedChild> e = iterator.next();
			if (e.first.owner.equals(user) && (user.equals(e.second.getOwner()) || user.equals(e.second.getNodeKey()))) {
				if (!delegable) {
					user0 = e.first;
					iterator.remove();
				}
			}
		}
		// Falls back to the first list entry owned by user, whether or not the caller matched it.
		if (user0 == null) {
			for (ClearanceEntry e : clearances.getEntries()) {
				if (e.owner.equals(user)) {
					user0 = e;
					break;
				}
			}
		}
		// Example: if the caller's only match is the user's own entry and delegable is false, the
		// removal empties entries and the change is refused.
		if (entries.isEmpty())
			throw new FacadeBaseException(
					new ResponseMessage("Removing the right to set permissions from the last entry with this right is not allowed"));
		// The member of the first remaining match; readFirst records it.
		this.holder = entries.get(0).second.getOwner();
		if (user0 == null) {
			// A new entry takes its key from the encrypted folder at (list user, getFolder), which
			// must be in the lock set.
			EncryptedFolder existing = (EncryptedFolder) ls
					.getMeta(new KeyPair(clearances.getUser(), clearances.getFolder()));
			// policy is the public key stored in the new entry.
			clearances.addEntry(user, policy, existing.getStorageStrict().getKey(), permitted, delegable);
		} else {
			// readable takes permitted and writable takes delegable.
			user0.readable = permitted;
			user0.writable = delegable;
		}
	}

	@Override
	public Record readFirst(Element[] ls) {
		SerializableSignature sign0 = new SerializableSignature(new PermissionSupplier(this), null, signingKey);
		ArrayList<ElementKey> refs = new ArrayList<ElementKey>();
		refs.add(holder);
		Record record = new ListRecord(sign0, refs);
		return record;
	}

	@Override
	public short getTypeId() {
		return 266;
	}

	@Override
	public final int readFields(ByteBuffer buf) {
		int pos = super.readFields(buf);
		// No field id is recognised here, so every field read goes through addExtraField.
		byte count = buf.get();
		for (byte i = 0; i < count; i++) {
			int type = Serializer.readFieldType(buf);
			int id = buf.getInt();
			int dataPos = buf.position();
			addExtraField(buf, type, id, pos);
			readExtraField(buf, dataPos, type, id);
		}
		return pos + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buf) {
		int pos = super.writeFields(buf);
		byte count = 0;
		int countPos = writeLengthPlaceholder(buf);

		writeFieldGroup(buf, count, countPos, pos);

		return pos + 1;
	}
}
