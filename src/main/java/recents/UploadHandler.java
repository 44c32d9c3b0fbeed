/*
 * Handles the outcome of one batch upload: a connection error hands the batch back to the
 * uploader's pending batch for a later flush, a protocol error is only logged, and success does
 * nothing.
 */
package recents;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class UploadHandler implements RecentsResetListener {

    final RecentsUploader uploader;
    private final RecentsBatch batch;

    UploadHandler(RecentsUploader uploader, RecentsBatch batch) {
        this.uploader = uploader;
        this.batch = batch;
    }

    @Override
    public final void onConnectionError(ChainedIOException e) {
        uploader.addRecents(batch);
    }

    @Override
    public final void onProtocolError(RemoteException e) {
        RecentsUploader.LOG.error("submitRecents failed", e);
    }

    @Override
    public final void onReset() {
    }
}
