/*
 * Holds one action that names several targets and expands into one TimedAction per target. It is
 * read from and written to a buffer with the leading tag 3. readBatch and write agree on the field
 * layout: tick, type, flags, keys, owner, then targets. matches always returns false, so only the
 * expanded actions can match a watcher.
 */
package app.action;

import app.access.ElementKey;
import app.change.PairKey;
import app.change.PairRelation;
import protocol.BaseRuntimeException;
import protocol.SilentRuntimeException;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class BatchAction extends Action
{
	/** Subject */
	private ElementKey[] keys;
	
	private ElementKey[] targets;
	
	private short type;
	
	private short flags;
	
	private ElementKey owner;
	
	private int tick = -1;
	
	private BatchAction() {
	}
	
	public String toString() {
		String subj = "null";
		if (keys != null && keys.length > 0) {
			subj = keys[0].toString().replace("ElementKey", "ek");
		}
		
		String f = flags != 0 ? ", " + flags : "";
		
		return "Action[" + subj + ", " + tick + ", "+  f + "]";
	}
	
	public final int getTick() {
		return tick;
	}
	
	public final ElementKey[] getKeys() {
		return keys;
	}
	
	public final short getType() {
		return type;
	}
	
	@Override
	public final int weight() {
		return this.targets.length;
	}
	
	@Override
	protected final int fill(Action[] results, HashMap<PairKey, PairRelation> intoLocks, int at) {
		// Each target gets its own TimedAction whose salt is its index and whose keys are this
		// batch's keys with the target appended; with at = 2 and three targets, slots 2, 3 and 4
		// are filled and 5 is returned.
		for (int i = 0; i < this.targets.length; i++) {
			results[i + at] = new TimedAction(i, this.tick, this.type, this.keys, this.targets[i], this.owner);
		}
        
        return this.targets.length + at;
	}
	
	public final ElementKey getSubject() {
		// With no keys the first target stands in as subject, so a batch with neither keys nor
		// targets throws here.
		return keys.length == 0 ? targets[0] : keys[0];
	}
	
	@Override
	public int hashCode() {
		// Hash uses only the tick, which stays consistent with equals since equal batches share a
		// tick.
		return tick;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof BatchAction)) {
			return false;
		}
		BatchAction that = (BatchAction) object;
        return that.tick == this.tick && that.getSubject().equals(this.getSubject());
	}

	public static BatchAction readBatch(ByteBuffer buffer) {
		byte type1 = buffer.get();
		assert(type1 == 3);
		
		BatchAction a = new BatchAction();
		a.tick = buffer.getInt();
		a.type = buffer.getShort();
		a.flags = buffer.getShort();
		
		int keyCount = buffer.getInt();
		// Integer.MAX_VALUE is the marker write emits for null keys; it is read back as an empty
		// array rather than null.
		if (keyCount != Integer.MAX_VALUE) {
			a.keys = new ElementKey[checkCount(buffer, keyCount)];
			for (int i = 0; i < keyCount; i++) {
				a.keys[i] = ElementKey.read(buffer);
			}
		}
		else {
			a.keys = new ElementKey[0];
		}
		
		a.owner = ElementKey.read(buffer);
		
		int targetCount = buffer.getInt();
		a.targets = new ElementKey[checkCount(buffer, targetCount)];
		for (int i = 0; i < a.targets.length; i++) {
			a.targets[i] = ElementKey.read(buffer);
		}
		
		return a;
	}
	
	private static int checkCount(ByteBuffer buffer, int count) {
		// Rejects a negative count or one larger than the bytes left, before an array of that size
		// is allocated.
		if (count < 0 || count > buffer.remaining()) {
			throw new BaseRuntimeException("Invalid count: " + count);
		}
		return count;
	}
	
	@Override
	public final void write(ByteBuffer output) {
		output.put((byte) 3);
		output.putInt(tick);
		output.putShort(type);
		output.putShort(flags);
		
		if (keys != null) {
			output.putInt(keys.length);
			for (ElementKey y : keys) {
				y.write(output);
			}
		}
		else {
			output.putInt(Integer.MAX_VALUE);
		}
		
		if (owner == null) {
			// A missing owner is replaced in the field itself by FIRST_KEY, so later calls on this
			// object see it too.
			owner = ElementKey.FIRST_KEY;
		}
		
		owner.write(output);
		
		output.putInt(targets.length);
		for (ElementKey target : targets) {
			target.write(output);
		}
	}

	@Override
	public final ElementKey getTarget() {
		throw new SilentRuntimeException();
	}

	@Override
	public final boolean matches(ActionContext connector) {
		return false;
	}

	@Override
	public final ElementKey getSource() {
		return null;
	}
}
