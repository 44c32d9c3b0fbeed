/*
 * Blocking wait for a single upload confirmation. It implements BlockConfirmationHandler, so it
 * can be passed to sendPieceUpload. handleConfirmation stores the SignedHeader through
 * ResultFuture.setValue. A caller waiting in signal() or awaitWithTimeout then gets that value
 * back, cast to SignedHeader. Remote errors surface as the same nine checked types that
 * PieceUploadMessage.readError builds, while any other failure becomes unchecked.
 */
package block.driver;

import app.block.SignedHeader;
import app.lock.request.SignatureTypeMessage;
import net.talletra.ResultFuture;
import net.ixvatra.BlockServerFullException;
import net.ixvatra.DiskIoException;
import net.ixvatra.BucketInTransferException;
import net.ixvatra.UnknownBucketException;
import net.ixvatra.BucketNotFoundException;
import net.ixvatra.NoBlockServerFoundException;
import net.ixvatra.BucketNotWritableException;
import net.ixvatra.BlockHashMismatchException;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class BlockFetcher extends ResultFuture implements BlockConfirmationHandler {
    
    /**
     * Performs the same wait as signal(int) but is typed as Object to fit the ResultFuture
     * contract; the narrowed checked errors still propagate through it.
     */
    @Override
    public final Object awaitWithTimeout(int timeoutMillis) throws TimeoutException, RemoteException {
        return this.signal(timeoutMillis);
    }
    
    private SignedHeader signal(int timeoutMillis) throws TimeoutException, BucketNotWritableException, BlockServerFullException,
            BucketNotFoundException, NoBlockServerFoundException, UnknownBucketException, SignatureTypeMessage, BlockHashMismatchException, DiskIoException,
            BucketInTransferException {
        try {
            // The error types that PieceUploadMessage.readError decodes pass through unchanged.
            // Any other RemoteException is wrapped in a RuntimeException.
            return (SignedHeader) super.awaitWithTimeout(timeoutMillis);
        } catch (BucketNotWritableException | BlockServerFullException | BucketNotFoundException | NoBlockServerFoundException | UnknownBucketException
                | SignatureTypeMessage | BlockHashMismatchException | DiskIoException | BucketInTransferException e1) {
            throw e1;
        } catch (RemoteException e1) {
            throw new RuntimeException(e1);
        }
    }
    
    /**
     * Passes 0 as the timeout, and rethrows a TimeoutException from that wait wrapped in a
     * RuntimeException so callers need not handle it.
     */
    public final SignedHeader signal() throws BucketNotWritableException, BlockServerFullException, BucketNotFoundException, NoBlockServerFoundException,
            UnknownBucketException, SignatureTypeMessage, BlockHashMismatchException, DiskIoException, BucketInTransferException,
            ChainedIOException {
        try {
            return this.signal(0);
        } catch (TimeoutException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The header is null when the reply's presence byte was 0x00, and the waiter then receives
     * null.
     */
    @Override
    public final void handleConfirmation(SignedHeader bucketHeader) {
        super.setValue(bucketHeader);
    }
    
}
