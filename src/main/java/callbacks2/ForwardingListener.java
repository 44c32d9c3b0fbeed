/*
 * Adapts a boolean callback from the upload cache to a FlagsListener, passing both error kinds
 * through unchanged and reporting the single boolean value as both flags. CacheContent.fetch
 * registers it.
 */
package callbacks2;

import request.BooleanCallback;

import app.events2.FlagsListener;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class ForwardingListener implements BooleanCallback {
    final CacheContent outer;
    private final FlagsListener listener;

    ForwardingListener(CacheContent outer, final FlagsListener listener) {
        this.outer = outer;
        this.listener = listener;
    }

    @Override public final void onProtocolError(RemoteException exception) {
        this.listener.onProtocolError(exception);
    }

    @Override public final void onConnectionError(ChainedIOException exception) {
        this.listener.onConnectionError(exception);
    }

    @Override public final void onBooleanValue(boolean b) {
        this.listener.onFlags(b, b);
    }
}
