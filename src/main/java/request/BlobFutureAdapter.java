package request;

import blobs.Blob;
import net.talletra.ResultFuture;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

/**
 * Blocking future for a blob reply. Remote errors and timeouts come out as a RuntimeException
 * wrapping them.
 */
public final class BlobFutureAdapter extends ResultFuture implements BlobCallback {
    private Blob getBlob(int timeout) {
        try {
            return (Blob) super.awaitWithTimeout(timeout);
        }
        catch (RemoteException | TimeoutException r) {
            throw new RuntimeException(r);
        }
    }

    @Override
    public final Object awaitWithTimeout(int timeout) {
        return this.getBlob(timeout);
    }

    @Override
    public final void elementUpdated(Blob blob) {
        super.setValue(blob);
    }
}
