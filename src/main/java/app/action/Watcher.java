/*
 * Pairs a target and an owner under a notification scope, and tracks the highest tick checked so
 * far and a set of pending ids. The watcher can be written to a byte buffer and read back. matches
 * decides whether an action concerns the target. setLastChecked and the pending counter feed
 * isDirty, and resetDirty clears both. Equality and hashing use only the target and the scope, so
 * watchers that differ only by owner are equal.
 */
package app.action;

import app.access.ElementKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Represents an outstanding watch of an owner on a target.
 */
public class Watcher {
    private static final Logger log = LoggerFactory.getLogger(Watcher.class);

    private final ElementKey target;

    private final ElementKey owner;

    private final NotifyScope type;

    /**
     * Set only when the checked tick rises; it is transient and not part of the buffer form, so a
     * watcher read back starts clean.
     */
    private transient boolean dirty;

    private IdSet pending;

    private int generation;

    private int lastChecked;

    public Watcher(ElementKey target, ElementKey owner, NotifyScope type) {
        assert target != null : "null target: " + owner + ", " + type;
        assert owner != null : "null owner: " + target + ", " + type;
        // -1 marks a watcher that has never been checked; the collector requests from lastChecked
        // plus one, which is then 0.
        this.lastChecked = -1;
        this.target = target;
        this.dirty = false;
        this.owner = owner;
        this.type = type;
        this.pending = new IdSet();
    }

    public final boolean matches(Action action) {
        boolean result = false;
        // Only the three scopes below can match; any other scope yields false even when it applies
        // to the action type. The subfolder scopes compare the target with the action's subject,
        // and the at-target scope compares it with the action's target.
        if (type.appliesTo(action.getType())) {
            switch (type) {
            case NEW_FILE_IN_ANY_SUBFOLDER: // fallthrough
            case NEW_COMMENT_IN_ANY_SUBFOLDER:
                result = target.equals(action.getSubject());
                break;
            case NEW_COMMENT_AT_TARGET:
                result = target.equals(action.getTarget());
                break;
            default:
                break;
            }
        }
        return result;
    }

    public final void addPending(int id) {
        this.pending.addId(id);
    }

    public final void addPendingCounted(int id) {
        this.pending.addIdCounted(id);
    }

    /**
     * @return the most recent tick this watcher has been checked on.
     */
    public final int getLastChecked() {
        return this.lastChecked;
    }

    /**
     * Set the most recent tick this watcher has been checked on.
     * @param tick the new tick
     */
    public final void setLastChecked(int tick) {
        // Ticks only move forward: a tick equal to or below the current one is ignored and leaves
        // the dirty flag unchanged.
        if (tick > this.lastChecked) {
            log.debug("Increasing tick of {} to {}", this, tick);
            this.lastChecked = tick;
            this.dirty = true;
        }
    }

    public final void resetDirty() {
        this.dirty = false;
        this.pending.resetCounter();
    }

    public final boolean isDirty() {
        // Also dirty while the pending set's counter is positive, that is, after counted removals
        // or a flush since the last reset.
        return this.dirty || this.pending.getCounter() > 0;
    }

    public final ElementKey getOwner() {
        return this.owner;
    }

    public final void flushPending() {
        this.pending.flushIds();
    }

    public final void setGeneration(int generation) {
        this.generation = generation;
    }

    public final WatcherKey toKey() {
        return new WatcherKey(this.owner, this.target, this.type);
    }

    public final int[] getPendingIds() {
        return this.pending.takeIds();
    }

    @Override public String toString() {
        return "owner = " + this.owner + "; target = " + this.target + ", last checked = " + Integer.toString(this.lastChecked) + ", type = " + this.type + ", " + this.pending.getIdCount();
    }

    @Override public int hashCode() { return target.hashCode(); }

    @Override public boolean equals(Object x) {
        Watcher w = (Watcher) x;
        return w.target.equals(this.target) && w.type == this.type;
    }

    public final synchronized void writeTo(ByteBuffer buffer) {
        // Layout is version byte 1, target, owner, scope ordinal, last tick, generation, id count,
        // then the ids in ascending order; readFrom must read the same order.
        buffer.put((byte) 1);
        this.target.write(buffer);
        this.owner.write(buffer);
        buffer.putInt(this.type.ordinal());
        buffer.putInt(this.lastChecked);
        buffer.putInt(this.generation);
        IdSet p = this.pending;
        {
            buffer.putInt(p.ids.size());
            int[] a = p.ids.toArray();
            Arrays.sort(a);
            for (int value : a) {
                buffer.putInt(value);
            }
        }
    }

    public static Watcher readFrom(ByteBuffer buffer) {
        byte version = buffer.get();
        // Only version 1 is understood; with assertions off, any other version is read with the
        // same layout.
        assert version == 1;
        ElementKey target = ElementKey.read(buffer);
        ElementKey owner = ElementKey.read(buffer);
        NotifyScope scope = NotifyScope.fromOrdinal(buffer.getInt());
        Watcher w = new Watcher(target, owner, scope);
        w.lastChecked = buffer.getInt();
        w.generation = buffer.getInt();
        {
            // The IdSet constructor reads the id count and the ids that writeTo wrote last; the
            // counter starts at zero and the dirty flag at false.
            w.pending = new IdSet(buffer);
        }
        return w;
    }
}
