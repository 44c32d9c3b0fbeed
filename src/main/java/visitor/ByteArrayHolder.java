/*
 * Future for a byte-array reply that completes when visitBytes stores the array. Both waiting
 * methods go through awaitWithTimeoutChecked, which turns a RemoteException or TimeoutException
 * from the parent into a RuntimeException. signal waits with timeout 0, whose meaning ResultFuture
 * decides.
 */
package visitor;

import net.talletra.ResultFuture;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class ByteArrayHolder extends ResultFuture<byte[]> implements ByteArrayVisitor {

    @Override
    public final byte[] awaitWithTimeout(int timeout) {
        byte[] timeout2;
        return timeout2 = this.awaitWithTimeoutChecked(timeout);
    }

    private byte[] awaitWithTimeoutChecked(int timeout) {
        byte[] exception;
        try {
            if (false) {
                throw (RemoteException) null;
            }
            exception = super.awaitWithTimeout(timeout);
            return exception;
        } catch (RemoteException | TimeoutException remoteException) {
            throw new RuntimeException(remoteException);
        }
    }

    public final byte[] signal() throws ChainedIOException {
        byte[] result;
        try {
            if (false) {
                throw (TimeoutException) null;
            }
            result = this.awaitWithTimeoutChecked(0);
        } catch (TimeoutException timeoutException) {
            throw new RuntimeException(timeoutException);
        }

        return result;
    }

    @Override
    public final void visitBytes(byte[] bytes) {
        // The array passed in is stored as given, possibly null, and this completes the future.
        super.setValue(bytes);
    }
}
