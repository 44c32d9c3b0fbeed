/*
 * Wraps one PairRelation with its tick and an optional expiry, read and written with tag 5, or tag
 * 6 when an expiry long follows. Whether the relation is owned (its result node is an extra type
 * and the relation is fully confirmed) drives weight, fill, getType and matches. Owned items
 * become dispatchable actions of type 2000, which NotifyScope counts only for comments in any
 * subfolder; the others are recorded as locks.
 */
package app.action;

import app.access.ElementKey;
import app.change.PairKey;
import app.change.PairRelation;
import app.serial.reader.BaseMessage;
import codec.ServerClock;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * An action holding a {@link app.change.PairRelation}
 */
public class ItemAction extends Action
{
	private int tick;

	private PairRelation entry;
	
	private long expiry;
	
	public ItemAction(ByteBuffer buffer) {
		byte type = buffer.get();
		assert(type == 5 || type == 6);
		
		tick = buffer.getInt();
		
		entry = (PairRelation) BaseMessage.deserialize(buffer);
		if (type == 6) {
			expiry = buffer.getLong();
		}
	}
	
	private boolean isOwned() {
		ElementKey target = entry.getResultNode();
		return (target != null && target.isExtraType()) ? entry.isFullyConfirmed() : false;
	}
	
	@Override
	public final int weight() {
		return isOwned() ? 1 : 0;
	}
	
	@Override
	protected final int fill(Action[] intoActions, HashMap<PairKey, PairRelation> intoLocks, int at) {
		if (isOwned()) {
			// Owned items take one slot, matching a weight of 1; the others take none and go into
			// the lock map only when a map is given.
			intoActions[at++] = this;
		}
		else {
			if (intoLocks != null) {
				intoLocks.put(new PairKey(entry), entry);
			}
		}
		
		return at;
	}
	
	@Override
	public final ElementKey getSubject() {
		return entry.getOtherNode(entry.getResultNode());
	}
	
	@Override
	public final int getTick() {
		return tick;
	}
	
	@Override
	public final short getType() {
		return isOwned() ? (short) 2000 : (short) -1; 
	}

	@Override
	public final void write(ByteBuffer buffer) {
		buffer.put(expiry == 0L ? (byte) 5 : (byte) 6);
		buffer.putInt(tick);
		entry.toBytes(buffer);
		
		if (expiry > 0L) {
			buffer.putLong(expiry);
		}
	}
	
	@Override
	public final ElementKey[] getKeys() {
		return new ElementKey[] { getSubject() };
	}
	
	@Override
	public final ElementKey getTarget() {
		return getSubject();
	}

	@Override
	public final boolean matches(ActionContext connector) {
		boolean result = false;
		
		if (isOwned()) {
			// An owned item is never shown to the user who is its own subject.
			if (!connector.getUser().equals(getSubject())) {
				//Only within the last 28 days
				if (expiry > 0L && expiry > (ServerClock.currentTime() - 2419200000L)) {
					result = true;
				}
			}
		}
		else if (entry.containsNode(connector.getUser())) {
			// A relation involving the user matches only when it carries an expiry.
			if (expiry > 0L) {
				result = true;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		
		if (object instanceof ItemAction) {
			ItemAction that = (ItemAction) object;
			// Equality and hash rest on the relation alone, so tick and expiry do not tell two
			// items apart.
			result = this.entry.equals(that.entry);
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		return entry.hashCode();
	}
	
	@Override
	public String toString() {
		return "Action[" + entry + ", " + tick + "]";
	}
	
	@Override
	public final ElementKey getSource() {
		return getSubject();
	}
}
