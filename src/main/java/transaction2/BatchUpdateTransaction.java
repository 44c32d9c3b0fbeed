/*
 * Puts the grant entry for one version onto, or takes it off, the proxies of a set of keys in a
 * group room, and updates each grant's index for that version. addStages creates the
 * ResolutionStep kept in step, and both getDependencyKeys and applyTransition read it, so
 * addStages must run first. The step locks the role keys and may choose a successor key, which
 * getDependencyKeys reports and which decides whether applyTransition removes the version's grant.
 */
package transaction2;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.KeyedEntry;

import app.codec2.Serializer;

import app.keys.KeyGrant;

import app.lock.rule.TargetFinder;

import app.queue.Transaction;

import app.transaction.LockSet;

import clearance2.GroupRoom;

import security.clearance.ProxyRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import lombok.SneakyThrows;
import errors.ElementException;

/**
 * Attaches the entry for `version' to, or detaches it from, the proxies of
 * the given keys and updates the index of their grants.
 */
public final class BatchUpdateTransaction extends Transaction {
	Collection<ElementKey> keys;
	int version;
	/**
	 * When true the entry is attached and the index is set with true; when false it is detached
	 * and the index is set with false.
	 */
	boolean reverse;
	private ResolutionStep step;
	
	@Override
	public final void addStages(ArrayList<TargetFinder> stages) {
		super.addStages(stages);
		step = new ResolutionStep();
		step.owner = this;
		stages.add(step);
	}
	
	@Override
	public final ElementKey[] getDependencyKeys() {
		ResolutionStep step = this.step;
		// Returns null, not an empty array, when no successor was chosen.
		return step.successor == null ? null : new ElementKey[]{step.successor};
	}
	
	@SuppressWarnings("unused")
	@Override
	@SneakyThrows(ElementException.class)
	protected final void applyTransition(LockSet lPack) {
		GroupRoom group = (GroupRoom) lPack.getEntries()[0];
		
		// The grant is fetched once, before the loop, so every proxy receives the same entry.
		KeyedEntry r = group.getAccessList().getGrant(version);
		for(ElementKey k : keys) {
			KeyGrant p = group.getAccessList().getEntry(k);
			// Each key must have a grant, because p is used without a null check; the proxy is
			// looked up under this transaction's key paired with the grant's role key.
			ProxyRecord proxy = (ProxyRecord) lPack.getMeta(
					new KeyPair(this.key, p.getRolePublicKey()));
			if (reverse) {
				proxy.attach(r);
			} else {
				proxy.detach(r);
			}
			// The updated grant is stored back under its public key, replacing the old entry.
			group.getAccessList().putEntry(p.getPublicKey(), p.setIndex(version, reverse));
		}
		
		// The version's grant is removed only when the step chose a successor, which it never does
		// when reverse is set or version is zero.
		if (step.successor != null) {
			group.getAccessList().removeGrant(version);
		}
	}
	 
    @Override public final short getTypeId() {return 185;}
	@Override
	public final int readFields(ByteBuffer in) {
		int len = super.readFields(in);
		int numFields = in.get();
		for (int i = 0; i < numFields; i++) {
			int fieldSize = Serializer.readFieldSize(in);
			int fieldId = in.getInt();
			int fieldStart = in.position();
			switch(fieldId) {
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
		int fieldsPos = writeLengthPlaceholder(buf);
		writeFieldGroup(buf, (byte)fields, fieldsPos, len);
		return 1 + len;
	}
}
