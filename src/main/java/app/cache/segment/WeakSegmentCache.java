/*
 * Remembers one block, with its index and variant flag, behind a weak reference so the garbage
 * collector may drop it. getCached returns null on any index or flag mismatch or after collection,
 * and put replaces the single entry. Both methods synchronize on the cache.
 */
package app.cache.segment;

import app.block.Block;
import java.lang.ref.WeakReference;

public final class WeakSegmentCache {
    private int index;
    private boolean variant;
    private WeakReference<Block> cachedValue;

    public WeakSegmentCache() {
        this.index = -1;
        this.variant = false;
        this.cachedValue = new WeakReference<Block>(null);
    }

    public final synchronized Block getCached(int index, boolean variant) {
        if (this.index == index && this.variant == variant) {
            return cachedValue.get();
        } else {
            return null;
        }
    }

    public final synchronized void put(Block payload, int blockIndex, boolean isVariant) {
        this.cachedValue = new WeakReference<Block>(payload);
        this.index = blockIndex;
        this.variant = isVariant;
    }


}
