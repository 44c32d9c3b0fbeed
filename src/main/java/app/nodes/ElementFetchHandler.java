/*
 * Consumer used by loadElements: each ElementKey taken off the queue is requested under the root
 * key with a SingleElementLoadListener.
 */
package app.nodes;

import app.access.ElementKey;
import app.access.KeyPair;

/**
 * Asynchronously loads an element
 */
final class ElementFetchHandler implements ElementConsumer {
    final NodeLoader owner;

    ElementFetchHandler(NodeLoader owner) {
        this.owner = owner;
    }

    @Override
    public final void accept(Object elementObj) {
        if (!(elementObj instanceof ElementKey)) {
            throw new IllegalStateException(
                    "Got object of wrong type: "
                            + elementObj.getClass().getSimpleName());
        }

        ElementKey element = (ElementKey) elementObj;

        String message = "Getting element: " + element.toString();
        NodeLoader.log.debug(message);
        
        // accept does not release the slot acquired when the key was enqueued; the listener
        // releases it on arrival or on error.
        owner.session.getFetcher().requestMetaWithCallback(
                null,
                new KeyPair(owner.root, element),
                new SingleElementLoadListener(owner, element));
    }
}
