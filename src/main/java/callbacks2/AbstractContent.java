/*
 * Defines the common face of a piece of content known by a descriptor: reading a byte range,
 * starting a transfer, fetching or subscribing to its state, saving it to a file, and opening and
 * closing around reads. The static factory picks the concrete subclass from the descriptor's type
 * and casts the descriptor to the matching kind, so a caller gets the right behaviour from one
 * call. The descriptor is the only state held here, and subclasses read it back through typed
 * getters that rely on that cast.
 */
package callbacks2;

import app.access.KeyPair;

import app.piece2.Priority;

import app.security.SymmetricKey;

import app.upload2.UploadManager;

import app.events2.FlagsListener;

import jobs.Job;

import localcache.LocalFileCache;

import torrent.cache.UploadCache;

import store.content.Content;
import store.content.IndexedContent;
import store.content.InlineContent;
import store.content.ReferenceContent;
import store.content.SingleChunkContent;

import upload.error.FileNotHereUploadException;
import upload.error.UploadFailureException;
import errors.ElementDeletedException;
import rpc.errors.ChainedIOException;

import protocol.BaseRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sys.Time;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;
import lombok.SneakyThrows;

public abstract class AbstractContent {
    protected static final Logger log = LoggerFactory.getLogger(AbstractContent.class);

    /**
     * Replaced only through updateDescriptor, which asserts that the new descriptor equals the
     * current one, so the subclasses' typed casts of it keep working.
     */
    private Content descriptor;

    public AbstractContent(Content descriptor) {
        this.descriptor = descriptor;
    }

    public Content getDescriptor() {
        return this.descriptor;
    }

    /**
     * Swaps in a descriptor that must compare equal to the current one, a check made only when
     * assertions are on. A different size is logged, but the swap still happens.
     */
    public final void updateDescriptor(final Content descriptor) {
        assert this.descriptor.equals(descriptor) : this.descriptor + ", " + descriptor;
        if (this.descriptor.getSize() != descriptor.getSize()) {
            log.warn("@dana Cannot update ContentDescriptor due to unequal sizes (cf. WB-836): " + this.descriptor + ", " + descriptor);
        }
        this.descriptor = descriptor;
    }

    /**
     * Types 1 and 4 both map to MemoryContent, and any type outside 1 to 5 throws. The
     * descriptor's class must match its type, or the cast throws ClassCastException.
     */
    public static <T extends Content> AbstractContent create(UploadCache store, LocalFileCache cache, T descriptor) {
        final AbstractContent content;
        switch (descriptor.getType()) {
        case 1:
        case 4:
            content = new MemoryContent((InlineContent) descriptor);
            break;
        case 2:
            content = new StreamingDownloadContent(cache, (SingleChunkContent) descriptor);
            break;
        case 3:
            content = new HashedDownloadContent(cache, (IndexedContent) descriptor);
            break;
        case 5:
            content = new CacheContent(store, (ReferenceContent) descriptor);
            break;
        default:
            throw new BaseRuntimeException("Type: " + (int) descriptor.getType());
        }
        return content;
    }

    public final Job download(KeyPair... delete) throws UploadFailureException, ContentUnavailableException,
            FileNotHereUploadException, ChainedIOException, InterruptedException {
        // Stamps the request with the current time and hands it to the subclass's timed download.
        return this.download(Time.millis(), delete);
    }

    @Override public String toString() {
        return "Content " + this.getDescriptor();
    }

    public abstract int read(Job[] populate, KeyPair shared, SymmetricKey context, byte[] buffer, long globalOffset, int bufferOffset, int length, int patience, Priority priority) throws IOException, InterruptedException, TimeoutException;
    public abstract Job download(long now, KeyPair... delete) throws UploadFailureException, ContentUnavailableException,
            FileNotHereUploadException, ChainedIOException, InterruptedException;
    public abstract void fetch(UploadManager up, FlagsListener listener);
    public abstract void subscribe(ContentListener listener, KeyPair requestor);
    public abstract void saveToFile(File file, SymmetricKey context);
    public abstract long getSize();
    public abstract boolean isComplete();
    public abstract void open() throws IOException;
    public abstract void close() throws IOException;

    /**
     * Declares what its first-commit callers handle; an interrupt passes undeclared.
     */
    @SneakyThrows(InterruptedException.class)
    public final Job upload(KeyPair... targets) throws UploadFailureException, ContentUnavailableException,
            FileNotHereUploadException, IOException, ElementDeletedException {
        // Upload is the same call as download, with the targets passed as the keys; only the
        // declared exceptions differ.
        return download(targets);
    }
}
