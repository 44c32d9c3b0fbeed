/*
 * Runnable that rebuilds its StampedIndex; commit schedules it after an IOException during an
 * incremental update.
 */
package app.index;

final class RebuildRetryTask implements Runnable {
    final StampedIndex owner;

    RebuildRetryTask(StampedIndex owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.rebuild();
    }
}
