/*
 * Runnable that rebuilds its StampedIndex; refresh submits it when no stamped version is known.
 */
package app.index;

final class RebuildTask implements Runnable {
    final StampedIndex owner;

    RebuildTask(StampedIndex owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.rebuild();
    }
}
