package app.codec2;

import java.util.Iterator;
import sys.ArrayUtils;

/**
 * A set optimized for fast read and iteration.
 * <p/>
 * The iterator works on a snapshot of the elements array, which isn't copied but only held. Modifications replace
 * the array, so they don't affect a running iteration.
 */
public class ListenerSet<L> implements Iterable<L> {
    private static final Object[] EMPTY = new Object[0];
    /**
     * Volatile so that iterator() sees the latest replaced array without locking.
     */
    private volatile Object[] elements = EMPTY;

    public final synchronized void addListener(L l) {

        if (l == null) {
            throw new IllegalArgumentException();
        }

        int oldSize = elements.length;
        elements = ArrayUtils.addIfAbsent(elements, l, new Object[oldSize + 1]);
        // Expects either an unchanged length for a listener already present, or l appended at the
        // end.
        assert elements.length == oldSize || elements[oldSize] == l;
    }

    public final synchronized void removeListener(L l) {

        if (l == null) {
            throw new IllegalArgumentException();
        }

        int oldSize = elements.length;

        for (int i = 0; i < oldSize; i++) {
            // Matches by identity, not equals. Only the first occurrence is removed.
            if (l == elements[i]) {
                if (oldSize == 1) {
                    elements = EMPTY;
                } else {
                    elements = ArrayUtils.removeAt(elements, i, new Object[elements.length - 1]);
                }
                break;
            }
        }
    }

    @Override
    public Iterator<L> iterator() {
        return new SnapshotIterator(this, elements);
    }

}
