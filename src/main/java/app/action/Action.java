package app.action;

import app.access.ElementKey;
import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;
import java.util.HashMap;

import app.change.PairKey;
import app.change.PairRelation;

/**
 * A serializable action
 */
public abstract class Action
{
	/**
	 * @return the tick this action occurred at
	 */
	public abstract int getTick();
	
	/**
	 * @return the subject element
	 */
	public abstract ElementKey getSubject();
	
	/**
	 * @return the type of action
	 */
	public abstract short getType();
	
	/**
	 * @return the target element
	 */
	public abstract ElementKey getTarget();
	
	/**
	 * @param connector	the context we are doing the watching for
	 * @return true if we should dispatch
	 */
	public abstract boolean matches(ActionContext connector) throws WatchException, InterruptedException;

	/**
	 * @return how many entries fill writes for this action
	 */
	public abstract int weight();
	
	/**
	 * Writes this action's entries into the array starting at the given position
	 * @return the next free position
	 */
	protected abstract int fill(Action[] into, HashMap<PairKey, PairRelation> intoLocks, int at);
	
	/**
	 * Serializes this action into the buffer
	 */
	public abstract void write(ByteBuffer buffer);
	
	/**
	 * @return the source element
	 */
	public abstract ElementKey getSource();

	/**
	 * @return all the keys specified
	 */
	public abstract ElementKey[] getKeys();
	
	/**
	 * The type byte is peeked with an absolute get, so the position does not move and each reader
	 * consumes the byte itself. Unknown types throw.
	 */
	public static Action read(ByteBuffer buffer) {
		Action result;
		
		byte type = buffer.get(buffer.position());
		if (type == 3) {
			result = BatchAction.readBatch(buffer);
		}
		else if (type == 4) {
			result = new TimedAction(buffer);			
		}
		else if (type == 5) {
			result = new ItemAction(buffer);
		}
		else if (type == 6) {
			result = new ItemAction(buffer);			
		}
		else {
			throw new BaseRuntimeException("Unknown type: " + type);
		}
		
		return result;
	}
	
	/**
	 * Runs two passes: weights size the array exactly, then fill writes into it. Each fill must
	 * write exactly weight() entries. For example, a batch of 3 targets plus an unowned ItemAction
	 * gives 3 + 0 = 3 slots.
	 */
	public static Action[] flatten(Action[] batch, HashMap<PairKey, PairRelation> intoLocks) {
		int count = 0;
		for (Action item : batch) {
			count += item.weight();
		}

		Action[] results = new Action[count];
		int position = 0;
		for (Action item : batch) {
			position = item.fill(results, intoLocks, position);
		}
		
		return results;
	}
}
