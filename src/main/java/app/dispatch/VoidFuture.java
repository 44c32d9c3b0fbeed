/*
 * Future completed with null by onComplete, so a caller can wait for a CompletionCallback request
 * such as visitUpdate.
 */
package app.dispatch;

import app.lock.request.SignatureTypeMessage;

import net.talletra.ResultFuture;

import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class VoidFuture extends ResultFuture<Void> implements CompletionCallback {

    @Override
    public final Void awaitWithTimeout(int timeout) throws SignatureTypeMessage {
        return fetchVoid(timeout);
    }

    private Void fetchVoid(int timeout) throws SignatureTypeMessage {
        try {
            // Timeouts and remote errors surface as RuntimeException wrappers rather than checked
            // exceptions.
            return super.awaitWithTimeout(timeout);
        } catch (RemoteException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void onComplete() {
        super.setValue(null);
    }
}
