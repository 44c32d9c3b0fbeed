package recents;

import app.access.KeyPair;
import app.lock.request.Signature2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.talletra.ChannelDispatcher;

/**
 * Collects and uploads recents.
 */
public class RecentsUploader {

    static final Logger LOG = LoggerFactory.getLogger(RecentsUploader.class);
    private ChannelDispatcher service;
    private Signature2 sessionKey;
    private RecentsBatch pending;


    public final synchronized void flush() {
        final RecentsBatch batch = pending;
        // Cleared before the send, so a batch whose send fails at once is merged back as pending.
        pending = null;
        if (batch != null)
            submitBatch(batch);
    }

    private synchronized void submitBatch(RecentsBatch batch) {
        final RecentsLink[] links = new RecentsLink[batch.items.size()];
        final int linksCount;
        {
            int i = 0;
            for (final KeyPair keyPair : batch.items)
                links[i++] = new RecentsLink(keyPair.getOwner(), keyPair.getElement());
        }
        linksCount = links.length;
        // An empty batch sends nothing, and no handler is created for it.
        if (linksCount > 0) {
            new RecentsSubmitterImpl(service).submit(new UploadHandler(this, batch), links, sessionKey);
        }
    }

    protected final synchronized void addRecents(RecentsBatch batch) {
        // With no batch pending, the given batch becomes the pending one.
        if (pending == null)
            pending = batch;
        else
            pending.items.addAll(batch.items);
    }

}
