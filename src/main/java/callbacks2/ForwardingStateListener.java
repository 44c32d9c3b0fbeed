/*
 * Adapts the upload cache's flag callback to a ContentListener for CacheContent.subscribe. A
 * toggle reports the local descriptor with the new flag, while either kind of error reports the
 * descriptor without a flag and drops the exception.
 */
package callbacks2;

import request.FlagCallback;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class ForwardingStateListener implements FlagCallback {
    final CacheContent outer;
    private final ContentListener listener;

    ForwardingStateListener(CacheContent outer, final ContentListener listener) {
        this.outer = outer;
        this.listener = listener;
    }

    @Override public final void onProtocolError(RemoteException exception) {
        this.listener.onDescriptor(this.outer.getLocalDescriptor());
    }

    @Override public final void onConnectionError(ChainedIOException exception) {
        this.listener.onDescriptor(this.outer.getLocalDescriptor());
    }

    @Override public final void onToggle(boolean newValue) {
        this.listener.onDescriptorWithFlag(this.outer.getLocalDescriptor(), newValue);
    }
}
