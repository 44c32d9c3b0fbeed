/*
 * Serves as the LockSet of a locally executed transaction. Every lookup resolves only against
 * runner.inputs by key pair. Elements the transaction adds go into the collected list shared with
 * TransactionRunner, which execute then uses as the mutations. Direct lookups throw
 * ElementNotYetArrivedException through SneakyThrows when a key is missing, while the callback
 * variants report failures through errorOccurred.
 */
package app.queue;

import app.access.KeyPair;
import events2.ElementListener;
import app.entity.Element;
import app.meta.api.MetaProvider;
import app.transaction.LockSet;
import java.util.ArrayList;
import lombok.SneakyThrows;
import messaging.delivery.Delivery;
import messaging.delivery.FilteredCallback;
import errors.ElementException;
import errors.ElementNotYetArrivedException;

/**
 * lock set that resolves elements only from the runner's inputs and collects
 * the elements added to it
 */
final class TransactionResolver implements LockSet {

    final TransactionRunner runner;

    /**
     * The same list instance as the runner's inputList, so additions here are what execute later
     * reads.
     */
    private final ArrayList collected;

    TransactionResolver(TransactionRunner runner, ArrayList collected) {
        this.runner = runner;
        this.collected = collected;
    }

    @Override
    public final Element requestMetaSync(Delivery process, KeyPair keyId,
                                        boolean metaNecessary) {
        // The delivery and metaNecessary arguments play no part. This behaves exactly like
        // getMeta.
        return getMeta(keyId);
    }

    @Override
    public final void processRequest(KeyPair id, FilteredCallback listener) {
        Element res = null;
        try {
            res = findInput(id);
            // Because elementArrived sits inside the try, an ElementException it throws is also
            // reported through errorOccurred.
            listener.elementArrived(res);
        } catch (ElementException e) {
            listener.errorOccurred(e);
        }
    }

    /**
     * A found element goes to elementArrived, and a lookup failure goes to errorOccurred.
     */
    @Override
    public final void requestMetaWithCallback(Delivery process, KeyPair keyId, ElementListener listener) {
        try {
            listener.elementArrived(findInput(keyId));
        } catch (ElementException e) {
            listener.errorOccurred(e);
        }
    }

    @Override
    public final Element requestMeta(Delivery process, KeyPair keyId) {
        return getMeta(keyId);
    }

    @Override
    @SneakyThrows
    public final Element getMeta(KeyPair keyId) {
        return findInput(keyId);
    }

    private Element findInput(KeyPair keyId) throws ElementNotYetArrivedException {
        // Linear scan in input order. With duplicate keys, the first matching input wins.
        for (Element mutations : runner.inputs)
            if (mutations.hasKeyId().equals(keyId))
                return mutations;

        throw new ElementNotYetArrivedException(keyId);
    }

    @Override
    public final void addAll(MetaProvider... keys) {
        throw new RuntimeException();
    }

    @Override
    public final void addElement(Element next) {
        // Appends without a duplicate check, unlike addElement(KeyPair), so adding one element
        // twice records it twice.
        collected.add(next);
    }

    /**
     * The input under key, recorded as added unless it already is.
     */
    @Override
    public final Element addElement(KeyPair key) {
        Element e = getMeta(key);
        if (!collected.contains(e))
            collected.add(e);
        return e;
    }

    @Override
    public final Element[] getEntries() {
        // Returns the runner's input array itself, not the elements collected by the addElement
        // methods.
        return runner.inputs;
    }

}
