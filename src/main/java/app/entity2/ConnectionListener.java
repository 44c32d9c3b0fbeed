/*
 * Handles element events for a BaseEntry. Arrivals and updates are not forwarded directly: each
 * one registers a ConnectionCallback on the element's FileNode, and that callback fills the owner
 * once clearance is given. Errors go straight to the wrapped listener.
 */
package app.entity2;

import errors.ElementException;
import app.entity.Element;
import events2.ElementListener;

/**
 * Re-resolves each updated or arrived element through its FileNode. Every callback created here
 * shares this failed flag.
 */
final class ConnectionListener implements ElementListener {
    private final ElementListener listener;
    final BaseEntry owner;
    boolean failed;

    ConnectionListener(BaseEntry owner, ElementListener listener) {
        this.owner = owner;
        this.listener = listener;
        this.failed = false;
    }

    @Override
    public final void elementUpdated(Element node) {
        notifyListener(this.listener, node, true);
    }

    @Override
    public final void errorOccurred(ElementException e) {
        this.listener.errorOccurred(e);
    }

    @Override
    public final void elementArrived(Element node) {
        notifyListener(this.listener, node, false);
    }

    private void notifyListener(ElementListener listener, Element node, boolean ignoreErrors) {
        // Arriving and updated elements must be FileNode instances, or this cast throws
        // ClassCastException.
        FileNode fileNode = (FileNode) node;
        ConnectionCallback callback = new ConnectionCallback(this, ignoreErrors, listener);
        // Registration needs the owner's meta provider, so the owner must be able to supply one
        // when events arrive.
        fileNode.addListener(this.owner.getMetaProvider(), callback);
    }
}
