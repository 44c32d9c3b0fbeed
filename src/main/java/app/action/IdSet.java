/*
 * Holds a synchronized set of pending int ids together with a counter of ids used up, either by
 * flushing the whole set or by removing single ids. The set can also be rebuilt from a buffer that
 * holds a count followed by that many ints.
 */
package app.action;

import app.util.IntCollector;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class IdSet {

    final IntCollector ids;

    private int counter;

    public IdSet() {
        this.ids = new IntCollector();
    }

    public IdSet(ByteBuffer b) {
        int items = b.getInt();
        this.counter = 0;
        this.ids = new IntCollector(items);
        for (int i = 0; i < items; ++i) {
            this.ids.add(b.getInt());
        }
    }

    public final synchronized void flushIds() {
        // The counter grows by the number of ids dropped, so flushing 4 ids adds 4.
        this.counter += this.ids.size();
        this.ids.clear();
    }

    public final synchronized int[] takeIds() {
        if (this.ids.size() > 300) {
            // keep only the 300 largest ids
            int[] a = this.ids.toArray();
            // After sorting, the first length minus 300 entries are the smallest ones; with 305
            // ids, the 5 smallest go to removeAll.
            Arrays.sort(a);
            int[] b = new int[a.length - 300];
            System.arraycopy(a, 0, b, 0, a.length - 300);
            this.ids.removeAll(b);
        }
        return this.ids.toArray();
    }

    public final synchronized void addId(int id) {
        this.ids.add(id);
    }

    public final synchronized void addIdCounted(int id) {
        // The counter rises only when the id was present and removed; an absent id changes
        // nothing.
        if (this.ids.remove(id)) {
            ++this.counter;
        }
    }

    public final synchronized int getIdCount() {
        return this.ids.size();
    }

    public final synchronized void resetCounter() {
        this.counter = 0;
    }

    public final synchronized int getCounter() {
        return this.counter;
    }
}
