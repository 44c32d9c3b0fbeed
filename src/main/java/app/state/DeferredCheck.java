package app.state;

import app.access.ElementKey;
import app.domain.DomainApplication;
import app.entity2.ContentRef;
import app.entity2.VersionedEntry;
import app.meta.api.MetaProvider;

final class DeferredCheck implements Runnable {

    private final VersionedEntry node;
    final EventRouter owner;

    DeferredCheck(EventRouter owner, VersionedEntry node) {
        this.owner = owner;
        this.node = node;
    }

    public final void run() {
        synchronized (this.owner.lock) {
            // The add fails if the owner's key is already held, so at most one check per owner
            // runs at a time.
            if (!this.owner.lock.add(this.node.getOwner().toSortKey())) {
                return;
            }

            BatchJob job = new DelayedBatchJob(this, this.node, node);
            ElementKey user = job.node.getUser();
            MetaProvider nexus = job.node.getMetaProvider();

            // Accepted contents count as plain at once. The others attach the job and complete
            // later through its callbacks.
            for (ContentRef r : job.expectedItems) {
                if (r.accepts(nexus, user)) {
                    job.plainItems.add(r.getContent());
                }
            }
            boolean attached = false;
            for (ContentRef r : job.expectedItems) {
                if (!r.accepts(nexus, user)) {
                    attached = true;
                    DomainApplication.getCache().getStore().getOrCreate(r.getContent()).subscribe(job, job.node.getKeyPair());
                }
            }

            // This call is needed when nothing was attached, including an empty ref set where zero
            // equals zero. Without it no callback would ever start the job. Once something is
            // attached, its last callback starts the job, even one made inside subscribe.
            if (!attached) {
                job.checkComplete();
            }
        }
    }
}
