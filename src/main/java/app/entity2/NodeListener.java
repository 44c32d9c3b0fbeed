/*
 * A ClearanceListener that FileNode.activate registers for a node; it keeps that node as its owner
 * and does nothing in any of its callbacks.
 */
package app.entity2;

import app.clearance.ClearanceListener;

final class NodeListener implements ClearanceListener {
    final FileNode owner;

    NodeListener(FileNode owner) {
        this.owner = owner;
    }

    @Override public final void onPending(FileNode context, boolean queued) {
    }

    @Override public final void onUpdate(FileNode context, boolean userCall) {
    }

    @Override public final void onReady(FileNode context) {
    }
}
