/*
 * Download content that only reads what is already local, backed by a block file built from the
 * indexed descriptor's key and extra data. It never starts a transfer: download() throws,
 * startDownload returns null, and fetch and subscribe report a false flag at once. Reads go
 * through the base class's wait loop with no job behind them.
 */
package callbacks2;

import app.access.KeyPair;

import app.piece2.Priority;

import app.upload2.UploadManager;

import app.events2.FlagsListener;

import app.content.BlockLocalFile;
import app.content.LocalFile;

import jobs.Job;

import localcache.LocalFileCache;

import store.content.IndexedContent;

public final class HashedDownloadContent extends AbstractDownloadContent {

    @Override public final LocalFile createDownload(LocalFileCache manager) {
        return new BlockLocalFile(manager, ((IndexedContent) this.getRemoteDescriptor()).getKey(),
            ((IndexedContent) this.getRemoteDescriptor()).getExtra(), this.getRemoteDescriptor().getSize());
    }

    @Override public final LocalFile getOrCreateDownload() {
        return this.getBlockDownload();
    }

    public HashedDownloadContent(LocalFileCache manager, IndexedContent descriptor) {
        super(manager, descriptor);
    }

    @Override public final synchronized Job download(long ignore, KeyPair... unused) throws ContentUnavailableException {
        throw new ContentUnavailableException();
    }

    /**
     * If the cache holds a file of another type for this descriptor, the cast fails, and that file
     * is logged, removed from the cache and answered with null.
     */
    private BlockLocalFile getBlockDownload() {
        try {
            return (BlockLocalFile) super.getOrCreateDownload();
        }
        catch (ClassCastException currentError) {
            final LocalFile oldInstance = super.getOrCreateDownload();
            log.warn("Hashkey conflict: " + this.getRemoteDescriptor() + ", " + this.getRemoteDescriptor().getSize() + ", " + oldInstance, currentError);
            this.manager.removeQuietly(oldInstance);
            return null;
        }
    }

    @Override
    protected final Job startDownload(final KeyPair user, Priority priority) {
        return null;
    }

    @Override public final long getSize() {
        // The size is the block file's data length; the cast expects the fallback lookup to yield
        // a block file.
        return ((BlockLocalFile) this.getOrCreateDownloadOrFallback()).getDataLength();
    }

    @Override
    public final void fetch(UploadManager uploadManager, FlagsListener listener) {
        listener.onFlags(false, false);
    }

    @Override
    public final void subscribe(ContentListener listener, KeyPair requestor) {
        listener.onDescriptorWithFlag(this.getRemoteDescriptor(), false);
    }
}
