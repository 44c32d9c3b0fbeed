/*
 * Downloads content that fits a single chunk, backed by a soft-cached local file. A read that
 * misses data starts one shared download job in secondaryDownload, and each further user is added
 * to the running job. download() starts one shared upload job in primaryDownload. Both jobs
 * register this object as their listener, so the base class clears the field when a job is done
 * and the next call builds a new one. Jobs are handed to the cache's sender to run.
 */
package callbacks2;

import app.access.KeyPair;

import app.piece2.Priority;

import app.upload2.UploadManager;

import app.events2.FlagsListener;

import app.content.LocalFile;
import app.content.SoftCachedContent;

import app.domain.DomainApplication;

import app.transfers.SmallDownload;
import app.transfers.SmallUpload;

import jobs.Job;

import localcache.LocalFileCache;

import store.content.SingleChunkContent;

import sys.Time;

import upload.error.AlreadyCompleteUploadException;

import com.lanladex.common.security.provider.CryptoUtils;

public class StreamingDownloadContent extends AbstractDownloadContent {

    @Override
    public final LocalFile createDownload(LocalFileCache manager) {
        return new SoftCachedContent(manager, this.getChunkDescriptor().getKey(), this.getRemoteDescriptor().getSize());
    }

    @Override public final LocalFile getOrCreateDownload() {
        return this.getHashedDownload();
    }

    public StreamingDownloadContent(LocalFileCache manager, SingleChunkContent descriptor) {
        super(manager, descriptor);
        assert descriptor != null;
    }

    public final SingleChunkContent getChunkDescriptor() {
        return (SingleChunkContent) super.getRemoteDescriptor();
    }

    /**
     * Returns the chunk descriptor itself.
     */
    public final SingleChunkContent getCachedDownload() {
        return getChunkDescriptor();
    }

    /**
     * Synchronized so two readers cannot both create a job. A complete file throws instead of
     * starting one, and an existing job, which must still be running, gets the user added.
     */
    private synchronized Job startNewDownload(KeyPair user, long now) throws AlreadyCompleteUploadException {
        if (this.isComplete()) {
            throw new AlreadyCompleteUploadException();
        }
        Job result = this.secondaryDownload;
        if (result == null) {
            SmallDownload download = new SmallDownload(this.getChunkDescriptor(), (SoftCachedContent) this.getOrCreateDownloadOrFallback(), now, user);
            this.secondaryDownload = download;
            download.addListener(this);
            download.accept(DomainApplication.getCache().getSender());
            result = download;
        }
        else {
            assert result.isRunning();
            result.addItem(user);
        }
        return result;
    }

    /**
     * If the cache holds a file of another type for this descriptor, that file is logged, removed
     * from the cache and answered with null.
     */
    private SoftCachedContent getHashedDownload() {
        try {
            return (SoftCachedContent) super.getOrCreateDownload();
        }
        catch (ClassCastException currentError) {
            final LocalFile oldInstance = super.getOrCreateDownload();
            log.warn("Hashkey conflict: " + this.getRemoteDescriptor() + ", " + this.getRemoteDescriptor().getSize() + ", " + oldInstance, currentError);
            this.manager.removeQuietly(oldInstance);
            return null;
        }
    }

    /**
     * HINT requests never start a transfer. Otherwise the running job is reused or a new one is
     * started, and the field is checked again under the monitor in startNewDownload. A file that
     * is already complete yields null.
     */
    @Override protected final Job startDownload(KeyPair user, Priority priority) {
        if (priority == Priority.HINT) {
            return null;
        }
        else {
            try {
                Job download = this.secondaryDownload;
                if (download == null) {
                    download = this.startNewDownload(user, Time.millis());
                }
                else {
                    assert download.isRunning();
                }
                return download;
            }
            catch (AlreadyCompleteUploadException ace) {
                return null;
            }
        }
    }

    @Override public final synchronized Job download(long now, KeyPair... targets) {
        // A running upload job is returned as is for any targets; new targets are not added to it.
        Job download = this.primaryDownload;
        if (download == null) {
            SmallUpload upload = new SmallUpload(this.getChunkDescriptor(), this.getHashedDownload(), targets, now);
            download = upload;
            this.primaryDownload = download;
            download.addListener(this);
            upload.accept(DomainApplication.getCache().getSender());
        }
        return download;
    }

    @Override public final long getSize() {
        // Reports the remote size rounded up to a whole cipher block, so streams read the padded
        // length.
        return CryptoUtils.roundUpToBlock(this.getRemoteDescriptor().getSize());
    }

    @Override public final void fetch(UploadManager uploadManager, FlagsListener listener) {
        // Completion for the chunk's key is reported through the upload manager's sender.
        uploadManager.ensureSender().onPartComplete(listener, this.getChunkDescriptor().getKey());
    }

    @Override public final void subscribe(ContentListener listener, KeyPair requestor) {
        // The listener is served through a ForwardingListener2 on the cache's executor.
        DomainApplication.getCache().getSender().onStream(new ForwardingListener2(this, listener),
            this.getChunkDescriptor(), requestor);
    }

}
