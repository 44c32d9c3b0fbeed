/*
 * Registered by RootLoadListener on each non-deleted FileNode it loads; an update or ready event
 * puts the node back on the queue for ChildrenLoadHandler and reports every child table entry,
 * while pending events are ignored.
 */
package app.nodes;

import app.access.ElementMetadata;

import app.entity2.FileNode;

import app.clearance.ClearanceListener;

/**
 * Listens to state changes to the file node
 */
final class NodeStateListener implements ClearanceListener {

    final NodeLoader owner;
    
    NodeStateListener(NodeLoader loader) {
        owner = loader;
    }

    @Override
    public final void onPending(FileNode node, boolean wasJustUnlocked) {
    }

    @Override
    public final void onUpdate(FileNode node, boolean wasJustUnlocked_) {
        // The slot taken here is released by the queue consumer after it handles the node.
        if (owner.queue.acquire()) {
            owner.queue.enqueue(node);
        }

        if (node.getChildTable() != null) {
            for (ElementMetadata p : node.getChildTable().getChildren()) {
                owner.listener.onChildAdded(p, node);
            }
        }
    }

    @Override
    public final void onReady(FileNode node) {
        onUpdate(node, false);
    }
}
