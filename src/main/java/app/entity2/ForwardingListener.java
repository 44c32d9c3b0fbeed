package app.entity2;

import errors.ElementException;
import app.entity.Element;
import events2.ElementListener;
import fetch.ResultListener;

final class ForwardingListener implements ElementListener {
    final BaseEntry owner;
    final private ResultListener callback;

    ForwardingListener(BaseEntry owner, ResultListener callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void elementArrived(Element transfer) {
        // Arrived elements must be BaseEntry. A ResultForwarder then rewrites the paths it
        // reports.
        BaseEntry referenceNode = (BaseEntry) transfer;
        referenceNode.forwardTo(new ResultForwarder(this, this.callback));
    }

    @Override
    public final void errorOccurred(ElementException e) {
        this.callback.onError(e);
    }

    /**
     * Updates are ignored; only arrivals and errors reach the callback.
     */
    @Override
    public final void elementUpdated(Element node) {
    }

}
