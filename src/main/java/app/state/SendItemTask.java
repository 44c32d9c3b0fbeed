/*
 * Runnable queued by EventRouter for a described single-chunk content. run activates a
 * CommentTransaction built from the router's session, the key pair and only the content's key.
 */
package app.state;

import app.access.KeyPair;
import app.transaction2.CommentTransaction;
import store.content.SingleChunkContent;

final class SendItemTask implements Runnable {

    final EventRouter owner;
    private final SingleChunkContent message;
    private final KeyPair key;

    SendItemTask(EventRouter owner, KeyPair key, SingleChunkContent message) {
        this.owner = owner;
        this.key = key;
        this.message = message;
    }

    @Override
    public final void run() {
        (new CommentTransaction(this.owner.context, this.key, this.message.getKey())).activate();
    }
}
