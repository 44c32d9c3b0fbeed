/*
 * Future holding the watcher array passed to onWatchers, so a caller can block on a visitAll
 * request. Remote errors and timeouts from waiting are rethrown wrapped in RuntimeException.
 */
package app.dispatch;

import app.action.Watcher;

import app.lock.request.SignatureTypeMessage;

import net.talletra.ResultFuture;

import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class WatchersFuture extends ResultFuture<Watcher[]> implements WatchersCallback {

    public WatchersFuture() {
    }

    @Override
    public final Watcher[] awaitWithTimeout(int timeout) throws SignatureTypeMessage {
        return fetchWatchers(timeout);
    }

    private Watcher[] fetchWatchers(int timeout) throws SignatureTypeMessage {
        try {
            return super.awaitWithTimeout(timeout);
        } catch (RemoteException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits without a limit; a SignatureTypeMessage is rethrown unchecked.
     */
    public final Watcher[] getResult() {
        try {
            // The wrappers stack: a timeout or remote error arrives as a RuntimeException from
            // fetchWatchers, and a SignatureTypeMessage arrives as a RuntimeException from here.
            return awaitWithTimeout(0);
        } catch (SignatureTypeMessage e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void onWatchers(Watcher[] watchers) {
        super.setValue(watchers);
    }
}
