/*
 * Runnable queued by EventRouter for an uploaded content. run builds a MarkUploadedTransaction
 * from the router's session, the key pair and the content, then activates it.
 */
package app.state;

import app.access.KeyPair;
import app.transaction2.MarkUploadedTransaction;
import store.content.Content;

final class SendBundleTask implements Runnable {

    final EventRouter owner;
    private final KeyPair key;
    private final Content item;

    SendBundleTask(EventRouter owner, KeyPair key, Content item) {
        this.owner = owner;
        this.key = key;
        this.item = item;
    }

    @Override
    public final void run() {
        (new MarkUploadedTransaction(this.owner.context, this.key, this.item)).activate();
    }
}
