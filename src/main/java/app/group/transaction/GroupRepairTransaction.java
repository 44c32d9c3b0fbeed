package app.group.transaction;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.KeyPair;
import app.change.PairRelation;
import app.codec2.Serializer;
import app.entity.UserSession;
import errors.ConnectionError;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.group.AuthKey;
import app.group.BTreeHeader;
import app.group.EntryPage;
import app.group.GroupElement;
import app.lock.rule.TargetFinder;
import app.protocol.CryptoException;
import app.queue.Transaction;
import app.report.ErrorReporter;
import app.security.SymmetricKey;
import app.transaction.LockSet;
import net.zalvilix.ItemsHolder;
import protocol.BaseRuntimeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import lombok.SneakyThrows;
import errors.ElementException;

/**
 * Repairs the member entries of a group role's pages whose member id
 * can no longer be recovered with the role's key.
 */
public class GroupRepairTransaction extends Transaction {
   /**
    * The checks guarded by this flag run only when assertions are enabled for this class;
    * otherwise they are skipped.
    */
   static final boolean assertionsDisabled = !GroupRepairTransaction.class.desiredAssertionStatus();
	ElementKey groupId;
	private HashMap<ElementKey,ElementKey> replacementKeys;

	public GroupRepairTransaction() {
	}

	/** Repairs the pages of the given role of the group. */
	public GroupRepairTransaction(GroupElement group, ElementKey roleId) {
		super(group);
		this.groupId = roleId;
	}

	@Override
   protected final boolean isRetryable() {
		return false;
	}
	
	@Override
   protected final boolean shouldWrapFailure() {
		return true;
	}

	@Override
	public final void addStages(ArrayList<TargetFinder> stages) {
		super.addStages(stages);
		// The selector follows the same chain that applyTransition walks, from the last page back
		// through previous pages, so every page looked up there is among the locked items.
		stages.add(new RepairTargetSelector(this));
	}
	
	@Override
	@SneakyThrows(ElementException.class)
	protected final void applyTransition(LockSet items) throws ConnectionError, FacadeBaseException {
		try {
			GroupElement group = (GroupElement)items.getEntries()[0];
			BTreeHeader store = group.getGroupRoles().getRole(groupId).getStore();
			int fixes = 0;
			ElementKey nextPageRef = store.getLastPage();
			// Pages are visited from the last back to the first; the loop ends when a page has no
			// previous page.
			while (nextPageRef != null) {
				SymmetricKey structKey = group.getGroupRoles().getRole(groupId).getStore().applyTransform(group.fetchState());
				EntryPage page = (EntryPage)items.getMeta(new KeyPair(group.getOwner(),nextPageRef));
				// The length is re-read on each pass because removing an entry shortens the page.
				for (int i = 0; i < page.getEntries().length; i++) {
					AuthKey entry = page.getEntries()[i];
					try {
						// An entry whose member id cannot be recovered with the current role key
						// throws here and is repaired below.
						entry.recoverMemberId(structKey);
					} catch (CryptoException e) {
						ElementKey replacementKey = findReplacementKey(group, entry.getMemberId());
						// Rebuild the entry with a usable key, otherwise drop it from the page.
						if (replacementKey.matchesAnyType(CodeSets.codeSetG)) {
							page.getEntries()[i] = new AuthKey(entry, replacementKey, structKey);
						} else {
							AuthKey key = page.removeEntry(store, entry.getMemberId());
							// The removed entry must be the one being repaired.
							if (!assertionsDisabled && key != entry) throw new AssertionError();
							// Step back so the entry that moved into this slot is checked next.
							i--;
						}
						// Counts rebuilt and dropped entries alike.
						fixes++;
					}
				}
				nextPageRef = page.getPrevPage();
			}
			// A report is sent only when at least one entry was changed.
			if (fixes != 0)
				new ErrorReporter().report("Group repair: "+group.getGroupInfo(), "Repaired "+fixes+" memberinfos of "+group.getGroupInfo());
		} catch (InterruptedException e) {
			// Restore the interrupt flag before aborting so callers up the stack still see it.
			Thread.currentThread().interrupt();
			throw new AbortException(e);
		} catch (CryptoException e) {
			// Crypto failures outside the per-entry catch, such as deriving the role key, become
			// unchecked.
			throw new BaseRuntimeException(e);
		}
	}

	/**
	 * Builds the member-to-replacement map on first use and reuses it for the rest of this
	 * transaction. Relations with no neighbor of the group owner are left out, and an id missing
	 * from the map yields null.
	 */
	private ElementKey findReplacementKey(GroupElement group, ElementKey memberId) throws ConnectionError, FacadeBaseException, InterruptedException {
		try {
			if (replacementKeys == null) {
				ItemsHolder holder = new ItemsHolder();
				((UserSession) group.getSession()).getRemoteCallService().handleJob(holder, group.openEntryList());
				PairRelation[] refs = holder.getItems();
				replacementKeys = new HashMap<ElementKey,ElementKey>(refs.length);
				for (PairRelation ref : refs) {
					ElementKey key = ref.getNeighborOf(group.getOwner());
					if (key != null)
						replacementKeys.put(key, ref.getOtherNode(group.getOwner()));
				}
			}
			if (!assertionsDisabled && !replacementKeys.containsKey(memberId)) throw new AssertionError();
			return replacementKeys.get(memberId);
		} catch (IOException e) {
			throw new FacadeBaseException(e);
		}
	}

	@Override
	public final short getTypeId() { return 191; }

	/**
	 * @param buffer the data source for the object
	 * @return the count of the fields contained in the buffer
	 */
	@Override
	public final int readFields(ByteBuffer buffer) {
		// Extra records are read as: field id, int type tag, then the payload. This class knows no
		// tags, so every record is kept through addExtraField. The record count is a single signed
		// byte.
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
		// Counts the extra-field group added by this class.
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
		// Always writes an empty extra group after the length placeholder.
		writeFieldGroup(buffer, (byte)extraCount, fieldPos, fieldCount);
		fieldCount++;
		return fieldCount;
	}

}
