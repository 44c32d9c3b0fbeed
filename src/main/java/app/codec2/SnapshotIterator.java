/*
 * Walks one array captured when ListenerSet.iterator was called; since ListenerSet replaces its
 * array on every change, adding or removing listeners never alters a running iteration, and remove
 * is refused.
 */
package app.codec2;

import java.util.Iterator;

final class SnapshotIterator implements Iterator {

    final ListenerSet owner;
    private final Object[] snapshot;
    int index;

    SnapshotIterator(ListenerSet owner, Object[] elements) {
        this.owner = owner;
        this.snapshot = elements;
        this.index = 0;
    }

    @Override
    public final boolean hasNext() {
        return index < snapshot.length;
    }

    @Override
    public final Object next() {
        return snapshot[index++];
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
