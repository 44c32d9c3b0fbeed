/*
 * Future for a byte-array result that completes when visitBlob stores the value. awaitWithTimeout
 * and signal both wait through awaitWithTimeoutChecked. That method wraps a RemoteException or
 * TimeoutException from the parent's wait in a RuntimeException, so callers get an unchecked
 * failure.
 */
package visitor;

import net.talletra.ResultFuture;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class BlobHolder extends ResultFuture<byte[]> implements BlobVisitor {

    @Override
    public final byte[] awaitWithTimeout(int timeout) {
        byte[] bytes;
        return bytes = this.awaitWithTimeoutChecked(timeout);
    }

    private byte[] awaitWithTimeoutChecked(int timeout) {

        byte[] timeout2;
        try {
            if (false) {
                throw (RemoteException) null;
            }
            timeout2 = super.awaitWithTimeout(timeout);
            return timeout2;
        } catch (RemoteException | TimeoutException exception) {
            throw new RuntimeException(exception);
        }
    }

    public final byte[] signal() throws ChainedIOException {
        byte[] result;
        try {
            if (false) {
                throw (TimeoutException) null;
            }
            // signal waits with a timeout of 0. What 0 means is decided by
            // ResultFuture.awaitWithTimeout.
            result = this.awaitWithTimeoutChecked(0);
        } catch (TimeoutException timeoutException) {
            throw new RuntimeException(timeoutException);
        }

        return result;
    }

    @Override
    public final void visitBlob(byte[] blob) {
        // Stores the reply, which completes the future for any thread waiting in awaitWithTimeout
        // or signal.
        super.setValue(blob);
    }
}
