/*
 * Runnable that rebuilds its StampedIndex; commit schedules it after an Error during an
 * incremental update.
 */
package app.index;

final class RebuildDelayedTask implements Runnable {
    final StampedIndex owner;

    RebuildDelayedTask(StampedIndex owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.rebuild();
    }
}
