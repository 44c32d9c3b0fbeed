/*
 * Future completed with null when onStop is called, so a caller can block on a StopCallback
 * request with a timeout.
 */
package app.dispatch;

import app.lock.request.SignatureTypeMessage;

import net.talletra.ResultFuture;

import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

import java.util.concurrent.TimeoutException;

public final class StopFuture extends ResultFuture<Void> implements StopCallback {

    public StopFuture() {
    }

    @Override
    public final Void awaitWithTimeout(int timeout) throws SignatureTypeMessage, TimeoutException {
        return fetchVoid(timeout);
    }

    public Void fetchVoid(int timeout) throws SignatureTypeMessage, TimeoutException {
        try {
            // Remote errors and timeouts from the base wait are rethrown wrapped in
            // RuntimeException; only SignatureTypeMessage passes through as a checked exception.
            return super.awaitWithTimeout(timeout);
        } catch (RemoteException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void onStop() {
        super.setValue(null);
    }
}
