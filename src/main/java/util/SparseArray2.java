/*
 * Keeps parallel key and value arrays whose first size slots are in use. Removed entries are
 * marked with removedMarker, and needsCompaction records that such marks exist. size, keyAt and
 * valueAt compact first, so their count and indices cover only live entries.
 */
package util;

/**
 * Sparse array, does not return deleted values.
 * 
 * @param <E> The values returned from this container.
 */
public final class SparseArray2<E> {
    
    /**
     * Special value representing a removed item.
     */
    private final static Object removedMarker = new Object();

    private boolean needsCompaction;
    private int[] keys;
    private Object[] values;
    private int size;
    
    /**
     * Shifts live entries left in place and keeps their order. For example, values A, marker, B
     * with size 3 become A, B with size 2, and the slot at index 2 is left as it was.
     */
    private void compact() {
        // kopioidaan aktivoidut arvot take-size:en
        final int size = this.size;
        final int[] keys = this.keys;
        final Object[] values = this.values;
        
        int takeOffset = 0;
        for (int i=0; i < size; i++) {
            final Object value = values[i];
            
            if (value == SparseArray2.removedMarker) {
                // ei kopioida tätä entryä.
                continue;
            }
            
            if (i != takeOffset) {
                // take-size tarvitsee kopioimista.
                keys[takeOffset] = keys[i];
                values[takeOffset] = value;
            }
            takeOffset += 1;
        }
        
        this.needsCompaction = false;
        this.size = takeOffset;
    }
    
    public final int size() {
        if (this.needsCompaction) {
            compact();
        }
        
        return this.size;
    }
    
    public final int keyAt(int index) {
        if (this.needsCompaction) {
            compact();
        }
        
        return this.keys[index];
    }
    
    @SuppressWarnings("unchecked")
    public final E valueAt(int index) {
        if (this.needsCompaction) {
            compact();
        }

        return (E) this.values[index];
    }
    
    /**
     * Nulls only the first size values and leaves the keys as they are. Any markers in that range
     * are cleared too, so no compaction is left pending.
     */
    public final void clear() {
        final int size = this.size;
        final Object[] values = this.values;
        
        for (int i=0; i < size; i++) {
            values[i] = null;
        }
        
        this.size = 0;
        this.needsCompaction = false;
    }

}
