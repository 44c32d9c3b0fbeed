/*
 * Represents one dispatchable action: a key path running from subject (first key) to target (last
 * key), with an owner, a tick, a creation date and a match mode fixed at construction. The low
 * bits of flags decide how matches asks an ActionContext for permission. Bits 4 and 8 also shape
 * the byte layout that write emits and the buffer constructor reads back. Instances come from a
 * BatchAction's fill, from a buffer with tag 4, or from the public constructor.
 */
package app.action;

import app.access.CodeSets;
import app.access.ElementKey;
import app.change.PairKey;
import app.change.PairRelation;
import codec.ServerClock;
import app.codec2.ValueUtils;
import app.codec2.Formats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sys.ArrayUtils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;

public class TimedAction extends Action
{
	private static final Logger log = LoggerFactory.getLogger(TimedAction.class);
	
	private int tick = -1;
	
	//Low two bits hold the match mode; 4 marks a targets field, 8 an owner stored as keys[0]
	private byte flags;
	
	private final ElementKey owner;
	
	private int salt;

	private final long date;
	
	private ElementKey[] keys;
	
	private ElementKey[] targets;
	
	private final short type;

	//Used when expanding a BatchAction
	TimedAction(int salt, int tick, short type, ElementKey[] keys, ElementKey subject, ElementKey owner) {
		flags = 3;
		
		this.tick = tick;
		this.date = 0L;
		this.owner = owner;
		
		this.salt = salt;
		this.type = type;
		
		// The subject is appended, so it becomes the last key and thus the target; with no batch
		// keys it is also keys[0].
		this.keys = ArrayUtils.<ElementKey>appendElement(keys, subject, new ElementKey[keys.length + 1]);
		
		if (this.keys[0].equals(owner)) {
			flags |= 8;
		}
	}
	
	//Deserializing constructor
	public TimedAction(ByteBuffer buffer) {
		byte type1 = buffer.get();
		assert(type1 == 4);
		
		flags = buffer.get();
		tick = buffer.getInt();
		date = buffer.getLong();
		
		type = buffer.getShort();
		this.keys = new ElementKey[buffer.getShort()];
		for (int i = 0; i < this.keys.length; i++) {
			this.keys[i] = ElementKey.read(buffer);
		}
		
		// Bit 8 means the owner was not written and is taken from the first key.
		owner = ValueUtils.hasFlag(flags, (byte) 8) ? this.keys[0] : ElementKey.read(buffer);

		if (ValueUtils.hasFlag(flags, (byte) 4)) {
			this.targets = new ElementKey[buffer.getShort()];
			for (int i = 0; i < this.targets.length; i++) {
				this.targets[i] = ElementKey.read(buffer);
			}
		}
	}
	
	private TimedAction(short type, ElementKey owner, ElementKey subject, Collection<ElementKey> targets) {
		this.owner = owner;
		this.type = type;
		
		// The mode is picked in priority order: subject type code 12 or 36 gives 1, a FIRST_KEY
		// target gives 0, an owner different from the subject gives 3, and anything else gives 2.
		if (subject.getTypeCode() == 12 || subject.getTypeCode() == 36) {
			flags = 1;
		}
		else if (targets.contains(ElementKey.FIRST_KEY)) {
			flags = 0;
		}		
		else if (!owner.equals(subject)) {
			flags = 3;
		}
		else {
			flags = 2;

			boolean isGroup = false;
			for (ElementKey target : targets) {
				// Stops at the first target with type code 5; any such target keeps the targets
				// out of this action and leaves bit 4 clear.
				isGroup = target.getTypeCode() == 5;
				if (isGroup)
					break;
			}
			
			if (!isGroup) {
				this.targets = targets.toArray(new ElementKey[targets.size()]);

				flags |= 4;
			}
		}
		
		// Example: a subject of another type code, equal to the owner, with no FIRST_KEY and no
		// type-5 targets, gives 2 | 4 | 8 = 14.
		if (owner.equals(subject)) {
			flags |= 8;
		}
		
		salt = 0;
		date = ServerClock.currentTime();
	}
	
	public TimedAction(short type, ElementKey owner, ElementKey subject, Collection<ElementKey> targets, ElementKey[] keys) {
		this(type, owner, subject, targets);

		// Keys are set only here, after the private constructor, and must be in place before
		// toString runs in the log call.
		this.keys = keys;
		log.debug("Created new action {}", this.toString());
	}
	
	@Override
	public final int getTick() {
		return tick;
	}
	
	@Override
	public final short getType() {
		return type;
	}
	
	@Override
	public final ElementKey getTarget() {
		return keys[keys.length - 1];
	}
	
	@Override
	public final ElementKey getSource() {
		// When the last key is outside codeSetF the second-to-last key is returned, so such an
		// action needs at least two keys.
		return keys[keys.length - 1].matchesAnyType(CodeSets.codeSetF) ? keys[keys.length - 1] : keys[keys.length - 2];
	}
	
	@Override
	public final ElementKey getSubject() {
		return keys[0];
	}
	
	@Override
	public final ElementKey[] getKeys() {
		return keys;
	}
	
	@Override
	public final boolean matches(ActionContext context) throws WatchException, InterruptedException {
		boolean result = false;
		byte mode = (byte) (flags & 3);
		
		ElementKey first = keys[0];
		// The owner is never matched against its own action, whatever the mode.
		if (context.getUser().equals(owner)) {
			result = false;
		}
		else if (mode == 0) {
			result = true;
		}
		else if (mode == 1) {
			result = context.canRead(first);
		}
		else if (mode == 2) {
			if (!ValueUtils.hasFlag(flags, (byte) 4)) {
				result = context.canWrite(first);
			}
			else {
				// Type-11 targets match only the user itself, and codeSetJ targets need access
				// granted; the first success stops the loop.
				for (ElementKey target : targets) {
					if (target.isType11()) {
						if (target.equals(context.getUser())) {
							result = true;
							break;
						}
					}
					else if (target.matchesAnyType(CodeSets.codeSetJ)) {
						result = context.canAccess(target);
						if (result) {
							break;
						}
					}
				}
			}
		}
		else if (mode == 3) {
			if (first.getTypeCode() == 11) {
				result = context.canUseAll(keys);
			}
			else if (first.isTypeC()) {
				result = first.isExtraType() || context.canRead(first);
			}
		}
		
		return result;
	}
	
	@Override
	public final int weight() {
		return 1;
	}
	
	@Override
	protected final int fill(Action[] actions, HashMap<PairKey, PairRelation> locks, int at) {
		actions[at++] = this;
		return at;
	}
	
	@Override
	public int hashCode() {
		// Hash and equals both use only the tick and the first key, so salt, date and type do not
		// tell actions apart.
		return 31 * tick + keys[0].hashCode();
	}
	
	@Override
	public final void write(ByteBuffer output) {
		output.put((byte) 4);
		output.put(flags);
		output.putInt(tick);
		output.putLong(date);
		
		output.putShort(type);
		
		// Key and target counts are written as shorts, and salt is not written, so an action read
		// back has salt 0.
		output.putShort((short) this.keys.length);
		for (int i = 0; i < this.keys.length; i++) {
			this.keys[i].write(output);
		}
		
		if (!ValueUtils.hasFlag(flags, (byte) 8)) {
			this.owner.write(output);
		}
		
		if (ValueUtils.hasFlag(flags, (byte) 4)) {
			output.putShort((short) this.targets.length);
			for (int i = 0; i < this.targets.length; i++) {
				this.targets[i].write(output);
			}
		}
	}
	
	@Override
	public boolean equals(Object o) {
		boolean eq = false;
		
		if (o instanceof TimedAction) {
			TimedAction b = (TimedAction) o;
			eq = b.tick == this.tick && b.keys[0].equals(this.keys[0]);
		}
		
		return eq;
	}
	
	@Override
	public String toString() {
		return "Action[owner = " + keys[0] + ", target=" + getTarget() + ", tick = " + tick + 
				", date: " + Formats.formatRelativeDate(date) + "]";
	}
}
