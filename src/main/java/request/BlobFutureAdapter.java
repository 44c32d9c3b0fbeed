package request;

import blobs.Blob;
import net.talletra.ResultFuture;
import rpc.errors.RemoteException;

/**
 * Blocking future for a blob reply. Remote errors come out as a RuntimeException wrapping the
 * RemoteException.
 */
public final class BlobFutureAdapter extends ResultFuture implements BlobCallback {
    private Blob getBlob(int timeout) {
        try {
            return (Blob) super.awaitWithTimeout(timeout);
        }
        catch (RemoteException r) {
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
