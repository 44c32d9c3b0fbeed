/*
 * Callback for the member requests made by NodeLoader.loadChildren; each error or arrival releases
 * the one queue slot that request holds.
 */
package app.nodes;

import app.entity.Element;

import app.entity2.BaseEntry;

import filefilter.NamedFilterRecord;

import errors.ElementException;
import errors.ElementNotYetArrivedException;

import events2.ElementListener;

/**
 * Listener used to load an element
 */
final class ElementLoadListener implements ElementListener {
    final NodeLoader owner;

    ElementLoadListener(NodeLoader l) {
        owner = l;
    }

    @Override
    public final void errorOccurred(ElementException e) {
        // With assertions enabled, a not-yet-arrived error is treated as impossible here and fails
        // hard.
        if (! NodeLoader.assertionsOff
                && e instanceof ElementNotYetArrivedException) {
            throw new AssertionError();
        }

        owner.listener.onLoadError(e);

        // free up this slot
        owner.queue.release();
    }

    @Override
    public final void elementUpdated(Element loaded_) {
    }

    @Override
    public final void elementArrived(Element loaded) {
        try {
            // The arrived record is cast to NamedFilterRecord, its node is looked up through the
            // metadata provider, and both go to onNodeUpdated.
            owner.listener.onNodeUpdated((BaseEntry) loaded.getMetaProvider().get(
                    new app.access.KeyPair(loaded.getUser(), ((NamedFilterRecord) loaded).getNode())), (NamedFilterRecord) loaded);
        } catch (ElementException exp) {
            // Failures during an abort are not logged; the slot is released after the try in both
            // cases.
            if (!owner.queue.isAborting()) {
                NodeLoader.log.info("Could not update a node", exp);
            }
        }

        // free up this load slot
        owner.queue.release();
    }
}
