/*
 * Batch job whose onFinished schedules a DelayedRemoval through submitAfter with a delay of 60 *
 * 1000, so the owner's key stays in EventRouter.lock until then.
 */
package app.state;

import app.entity2.VersionedEntry;
import pool.TaskExecutor;

final class DelayedBatchJob extends BatchJob {

    final DeferredCheck parent;
    private final VersionedEntry node2;

    DelayedBatchJob(DeferredCheck parent, VersionedEntry node3, VersionedEntry node2) {
        super(node3);
        this.parent = parent;
        this.node2 = node2;
    }

    @Override
    public final void onFinished() {
        TaskExecutor.instance.submitAfter(60 * 1000L, new DelayedRemoval(this, node2));
    }
}
