/*
 * Response handler receiving the watchers returned by a list request.
 */
package app.dispatch;

import app.action.Watcher;

import net.talletra.ResponseHandler;

public interface WatchersCallback extends ResponseHandler {
    void onWatchers(Watcher[] watchers);
}
