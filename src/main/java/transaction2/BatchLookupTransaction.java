/*
 * Builds one declined node link for each requested key inside a group room and hands them out
 * together as one item batch. The lookup step added in addStages supplies role keys as targets.
 * While lock states are checked, that step fills found, whose entries become the dependency keys,
 * and it gathers deleted elements in collected instead of failing. applyTransition then reads the
 * group from the first lock entry and fills result, which getLockHook returns. Only the keys array
 * is carried through readFields and writeFields.
 */
package transaction2;

import app.access.ElementKey;

import app.change.NodeLink;
import app.change.PairStatus;

import app.codec2.Serializer;

import app.keys.KeyGrant;

import app.lock.ItemBatch;
import app.lock.rule.TargetFinder;

import app.queue.Transaction;

import app.transaction.LockSet;

import app.resources.Messages;

import clearance2.GroupRoom;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 {@link Transaction} which builds a declined node link for each of the
 given keys, using the role key of the key's grant when there is one.
 */
public class BatchLookupTransaction extends Transaction {
	/**
	 * Keys to build links for, set by the constructor or read back from the serialized field.
	 */
	ElementKey[] keys;
	/**
	 * collected is created on first use by the lookup step for deleted elements; found collects
	 * the owners of proxies whose peer matches one of the keys.
	 */
	ArrayList<ElementKey> collected, found;
	private ItemBatch result;

	public BatchLookupTransaction(GroupRoom g, ElementKey... k) {
		super(g);
		keys = k;
		found = new ArrayList<ElementKey>();
	}

	@Override
	public final void addStages(ArrayList<TargetFinder> stages) {
		super.addStages(stages);
		stages.add(new LookupErrorStep(this));
	}

	@Override
	public final ElementKey[] getDependencyKeys() {
		// A new array is built on each call from whatever the lookup step has added so far, and it
		// is empty when no proxy matched.
		return found.toArray(new ElementKey[found.size()]);
	}

	@Override
	public final String getName() {
		return Messages.translate("Transaction.145");//$NON-NLS-1$
	}

	@SuppressWarnings("unused")
	@Override
	protected final void applyTransition(LockSet lPack) {
		// The group is expected as the first entry of the lock set, and the cast fails for
		// anything else.
		GroupRoom group = (GroupRoom) lPack.getEntries()[0];
		ArrayList<NodeLink> links = new ArrayList<NodeLink>(keys.length);
		for(ElementKey k : keys) {
			assert !k.equals(group.getUser());
			KeyGrant p = group.getAccessList().getEntry(k);
			// A key with no grant still yields a link, with a null role.
			ElementKey role = p == null ? null :
				p.getRolePublicKey();
			NodeLink ip = new NodeLink(this.key, role, k, null,
					PairStatus.DECLINES);
			links.add(ip);
		}
		// With no keys the result stays null, so getLockHook returns null rather than an empty
		// batch.
		this.result = links.isEmpty() ? null : new ItemBatch(links);
	}

	/**
	 * Returns the batch produced by this transaction.
	 */
	@Override
	protected final ItemBatch getLockHook() {
		return result;
	}

    @Override public final short getTypeId() {return 145;}
    public BatchLookupTransaction() {super();}
	@Override
	public final int readFields(ByteBuffer in) {
		int len = super.readFields(in);
		// The field count is a single signed byte; each field is framed by its size and an int id,
		// and ids not handled here go to addExtraField.
		int numFields = in.get();
		for (int i = 0; i < numFields; i++) {
			int fieldSize = Serializer.readFieldSize(in);
			int fieldId = in.getInt();
			int fieldStart = in.position();
			switch(fieldId) {
    		case -600094315: {
    		    int arrayLen = Serializer.readArrayLength(in);
				keys = new ElementKey[arrayLen];
				for(int j = 0; j < keys.length; j++) {
				    ElementKey elem = ElementKey.read(in);
					keys[j] = elem;
				}
    			break;
    		}
			default: addExtraField(in, fieldSize, fieldId, len);
			}
			readExtraField(in, fieldStart, fieldSize, fieldId);
		}
		return 1 + len;
	}	
	@Override
	public final int writeFields(ByteBuffer buf) {
		int len = super.writeFields(buf);
		int fields = 0;
		// The count slot is reserved first and filled by writeFieldGroup once the number of
		// written fields is known; keys is written only when non-null, so a null array stays
		// absent on reading.
		int fieldsPos = writeLengthPlaceholder(buf);
		int sub;
		if (keys != null) {
			sub = writeHeaderPlaceholder(buf, -600094315);
			Serializer.writeArrayLength(keys.length, buf);
    		for (ElementKey c : keys) {
    			c.write(buf);
    		}
			patchLength(buf, sub);
		    fields++;
		}
		writeFieldGroup(buf, (byte)fields, fieldsPos, len);
		return 1 + len;
	}
}
