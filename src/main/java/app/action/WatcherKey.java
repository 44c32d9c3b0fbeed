package app.action;

import app.access.ElementKey;

/**
 * This class represents a combination of an owner, a target and a type;
 * keys are equal when their targets and types are.
 */
public class WatcherKey {
    public ElementKey target;

    public ElementKey owner;

    public NotifyScope type;

    /**
     * Equality and hash use target and type only, so in a map a key differing just in owner
     * replaces the earlier one.
     */
    public WatcherKey(ElementKey owner, ElementKey target, NotifyScope type) {
        assert target != null;
        assert type != null;
        this.target = target;
        this.owner = owner;
        this.type = type;
    }

    @Override
    public int hashCode() { return this.target.hashCode() ^ this.type.hashCode(); }

    @Override
    public boolean equals(Object x) {
        WatcherKey k = (WatcherKey) x;
        return k.target.equals(this.target) && k.type == this.type;
    }
}
