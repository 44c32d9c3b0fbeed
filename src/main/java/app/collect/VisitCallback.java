/*
 * Visits each owner entry of the depth histogram and sends one request per owner. The primary
 * owner of the source gets a tick request, and any other owner gets an edge request from the
 * effective root; each answer comes back to the collector through a callback.
 */
package app.collect;

import app.access.ElementKey;

import app.dispatch.Visitor;

import procedures.EntryVisitor;

final class VisitCallback implements EntryVisitor {
    final ResultCollector collector;
    private final app.dispatch.Visitor dispatcher;
    private final ElementKey node;

    VisitCallback(ResultCollector collector, app.dispatch.Visitor dispatcher, ElementKey node) {
        this.collector = collector;
        this.dispatcher = dispatcher;
        this.node = node;
    }

    @Override
    public final boolean visit(Object key, int depth) {
        ElementKey k = (ElementKey) key;
        // Counted before dispatch so the collector's wait loop includes the request even if it
        // answers at once.
        this.collector.incrementPending();
        if (k.equals(this.collector.source.getPrimary())) {
            // Requests start one tick past the lowest checked tick, so depth 3 asks from tick 4.
            this.dispatcher.visitTick(new RootResultCallback(this), depth + 1, this.collector.source);
        } else {
            this.dispatcher.visitEdge(new NodeResultCallback(this, k), this.node, k, depth + 1);
        }
        return true;
    }

}
