/*
 * Registers with the domain cache as an upload listener and hands each event to the session's task
 * executor. A described single-chunk content becomes a SendItemTask, an uploaded content becomes a
 * SendBundleTask, and scheduleCheck queues a DeferredCheck. The lock key set is shared with those
 * checks.
 */
package app.state;

import app.access.KeyPair;
import app.domain.DomainApplication;
import app.entity.SessionView;
import app.entity2.VersionedEntry;
import app.upload2.UploadListener;
import collections.KeySet;
import store.content.Content;
import store.content.SingleChunkContent;

public final class EventRouter implements UploadListener {

    final SessionView context;
    final KeySet lock = new KeySet();

    public EventRouter(SessionView context) {
        this.context = context;
        DomainApplication.getCache().addListener(this);
    }


    public final void scheduleCheck(VersionedEntry entry) {
        context.getTaskExecutor().submit(new DeferredCheck(this, entry));
    }

    @Override
    public final void onDescribed(KeyPair sk, SingleChunkContent chunkContent) {
        context.getTaskExecutor().submit(new SendItemTask(this, sk, chunkContent));
    }

    @Override
    public final void onUploaded(KeyPair sk, Content content) {
        context.getTaskExecutor().submit(new SendBundleTask(this, sk, content));
    }
}
