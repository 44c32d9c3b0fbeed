/*
 * Implements Visitor over a channel: each method wraps its arguments in one protocol request
 * object and submits it on the inherited connection together with the given callback, returning
 * without waiting. Answers and errors arrive later through that callback, so callers track
 * completion themselves, as ResultCollector does with its pending count. dispatchWatchers is the
 * one request outside Visitor and answers through a StopCallback.
 */
package app.dispatch;

import app.access.ElementKey;

import app.action.Watcher;

import app.lock.request.Signature2;

import net.talletra.ChannelDispatcher;
import net.talletra.ConnectionDelegate;

import protocol.message.ElementIntsRequest;
import protocol.message.ElementKeyRequest;
import protocol.message.IntValueRequest;
import protocol.message.SubscribeRequest;
import protocol.message.SubscribeResetRequest;
import protocol.message.SubscriptionListRequest;
import protocol.message.WatchersRequest;

public final class Dispatcher extends ConnectionDelegate implements Visitor {

    public Dispatcher(ChannelDispatcher connection) {
        super(connection);
    }

    public final void dispatchWatchers(StopCallback response, Watcher[] watchers, Signature2 source) {
        this.connection.submit(new WatchersRequest(watchers, source), response);
    }

    @Override
    public final void visitTick(RootResultsCallback response, int oldTick, Signature2 source) {
        // oldTick is the tick that results are requested from; ResultCollector passes the lowest
        // checked tick plus one.
        this.connection.submit(new IntValueRequest(oldTick, source), response);
    }

    @Override
    public final void visitIds(ResultsCallback response, ElementKey target, int[] ids) {
        this.connection.submit(new ElementIntsRequest(target, ids), response);
    }

    @Override
    public final void visitEdge(NodeResultsCallback response, ElementKey source, ElementKey target, int oldTick) {
        // Here source is the starting element, not a signature; ResultCollector passes the
        // effective root of its signature.
        this.connection.submit(new ElementKeyRequest(source, target, oldTick), response);
    }

    @Override
    public final void visitAll(WatchersCallback response, Signature2 source) {
        this.connection.submit(new SubscriptionListRequest(source), response);
    }

    @Override
    public final void visitWatch(CountCallback response, Watcher subject, Signature2 source) {
        this.connection.submit(new SubscribeRequest(subject, source), response);
    }

    @Override
    public final void visitUpdate(CompletionCallback response, Watcher target, Signature2 source) {
        this.connection.submit(new SubscribeResetRequest(target, source), response);
    }
}
