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
        if (pending != null)
            submitBatch(pending);
        // After this, addRecents does nothing until pending is set again.
        pending = null;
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
        // Items are dropped when no batch is pending.
        if (pending != null)
            pending.items.addAll(batch.items);
    }

}
