/*
 * Asynchronous request operations against a remote side; each takes the callback that receives the
 * answer. The oldTick arguments name the tick from which actions are asked for.
 */
package app.dispatch;

import app.access.ElementKey;

import app.action.Watcher;

import app.lock.request.Signature2;

public interface Visitor {
    void visitWatch(CountCallback response, Watcher subject, Signature2 source);

    void visitTick(RootResultsCallback resultProcessor, int oldTick, Signature2 source);

    void visitEdge(NodeResultsCallback resultProcessor, ElementKey source, ElementKey target, int oldTick);

    void visitAll(WatchersCallback watchers, Signature2 source);

    void visitIds(ResultsCallback processor, ElementKey target, int[] ids);

    void visitUpdate(CompletionCallback response, Watcher target, Signature2 source);
}
