/*
 * Removes one member's entry from a clearance list inside a transaction and records which member
 * keys the deletion touches. applyTransition takes the clearance list and an encrypted folder from
 * the first two lock-set entries, removes the entry for member, and refuses the change if no
 * writable entry is left. It then asks the ClearanceManager for the caller's matching entry, and
 * collects the owners of matches in further owned folders into deletedEntries. readFirst signs a
 * ListRecord over deletedEntries with the key captured during applyTransition, so it must run
 * after applyTransition.
 */
package app.group2;

import app.access.ElementKey;
import app.access2.ClearanceEntry;
import app.access2.ClearanceList;
import app.access2.KeyedChild;
import app.activity.ListRecord;
import app.activity.Record;
import errors.ElementException;
import errors.WrappedCacheException;
import app.codec2.IndexPair;
import app.codec2.Serializer;
import app.conflict.ItemPreconditionException;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.fault.FacadeBaseException;
import app.fault.FacadeException;
import app.lock.request.SerializableSignature;
import app.lock.rule.TargetFinder;
import app.policy.RecursiveAcquirer;
import app.queue.Transaction;
import app.transaction.LockSet;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import sharing.ClearanceManager;
import transaction.ResolveDependencies;

public class ClearanceDeleteCommand extends Transaction {
	private ElementKey member;
	/**
	 * Filled by applyTransition: the caller's matched member comes first, then one owner for each
	 * owned folder from lock-set index 2 on that has a match. readFirst records the whole list.
	 */
	private final ArrayList<ElementKey> deletedEntries = new ArrayList<>();
	private PrivateKey signingKey;

	@Override
	public void addStages(ArrayList<TargetFinder> stages) {
		// The two extra stages are appended after the base stages, in this order.
		super.addStages(stages);
		stages.add(checker);
		stages.add(listener);
	}

	private RecursiveAcquirer checker;
	private ResolveDependencies listener;

	@Override
	protected void applyTransition(LockSet ls) throws ElementException, FacadeBaseException {
		Element[] elements = ls.getEntries();
		ClearanceList clearances = (ClearanceList) elements[0];
		EncryptedFolder user = (EncryptedFolder) elements[1];
		// Kept so that readFirst can sign with it.
		signingKey = clearances.getSessionInfo().getEncryptionKeyValue();
		ClearanceManager algorithm = session.getClearanceManager();
		try {
			// The user's session info joins the lock set before the checker runs over the user.
			ls.addElement(user.getSessionInfo());
			checker.applyWithSequence(user, ls);
			boolean found = clearances.removeEntry(member);
			assert found;
			// Removing the last writable entry is refused, so this step never leaves the list
			// without a writable entry.
			if (!clearances.hasWritable())
				throw new ItemPreconditionException(clearances.getOwner());
			ResolveDependencies.acquireLocks(user, ls);
			checker.applyWithSequence(user, ls);
		} catch (WrappedCacheException e) {
			throw new FacadeBaseException(e);
		}
		IndexPair<ClearanceEntry, KeyedChild> pair = algorithm.findEntry(clearances.getEntries());
		// The caller needs a matched pair with a writable entry. That pair's member is the first
		// entry to delete.
		if (pair == null || !pair.first.writable)
			throw new FacadeException(new IllegalStateException("You have no right to delete clearance entries"));
		deletedEntries.add(pair.second.getOwner());
		// Indices 0 and 1 hold the list and the user, so the scan starts at 2. Only owned
		// EncryptedFolder elements add a key, and a folder with no match is skipped.
		for (int i = 2; i < elements.length; i++) {
			if (elements[i] instanceof EncryptedFolder) {
				EncryptedFolder k = (EncryptedFolder) elements[i];
				if (k.isOwnedFolder()) {
					IndexPair<ClearanceEntry, KeyedChild> pair1 = algorithm.findEntry(algorithm.getFolder(k.getOwner()).getEntries());
					if (pair1 != null)
						deletedEntries.add(pair1.second.getOwner());
				}
			}
		}
	}

	@Override
	public Record readFirst(Element[] ls) {
		SerializableSignature sign0 = new SerializableSignature(new DeleteClearanceSupplier(this), null, signingKey);
		Record record = new ListRecord(sign0, deletedEntries);
		return record;
	}

	@Override
	public short getTypeId() {
		return 261;
	}

	@Override
	public final int readFields(ByteBuffer buf) {
		int pos = super.readFields(buf);
		byte count = buf.get();
		// No field id is recognised here, so every field read goes through addExtraField.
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

		// This command writes no fields of its own, so count stays 0 when it is handed to
		// writeFieldGroup with the placeholder position.
		writeFieldGroup(buf, count, countPos, pos);

		return pos + 1;
	}
}
