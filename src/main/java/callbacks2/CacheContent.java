/*
 * Serves content that the local upload cache already holds, reading it through a segment reader
 * opened for the descriptor's pair. Reads loop until the length is filled, the data ends or a
 * deadline derived from patience passes. download() checks that the content is complete and, when
 * the store does not report it as cached, verifies it either through a recorded event or by
 * parsing the content through a ContentInputStream over itself. Listener calls are bridged to the
 * store through forwarding adapters.
 */
package callbacks2;

import app.access.KeyPair;

import app.fault.AbortException;
import app.codec2.TraceRecord;

import app.piece2.Priority;

import app.security.SymmetricKey;

import app.cache.segment.SegmentReader;

import torrent.cache.UploadCache;

import app.upload3.BlobRecord;

import store.content.ReferenceContent;

import app.upload2.UploadManager;

import app.events2.FlagsListener;

import jobs.Job;

import sys.Time;

import request.BooleanFutureAdapter;

import app.domain.DomainApplication;

import blobs.BlobId;

import app.stream.UnnamedStream;

import stream.transfer.StreamParser;

import upload.error.FileNotHereUploadException;
import upload.error.UploadFailureException;

import rpc.errors.ChainedIOException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Content that is served from the local upload cache.
 */
public class CacheContent extends AbstractContent {

    private final UploadCache store;
    /**
     * Shared across reads, and replaced under this object's monitor when it expires or its
     * encryption does not fit the next read.
     */
    private SegmentReader currentReader;
    
    public CacheContent(UploadCache store, ReferenceContent descriptor) {
        super(descriptor);
        this.store = store;
    }

    /**
     * Each reader call gets the time left before the deadline. Example: with a patience of 1000
     * and a reader returning 400 bytes per call, a 1000-byte request takes three calls unless the
     * deadline passes first. A timeout after some bytes returns them, and only a timeout with
     * nothing read throws.
     */
    @Override public final int read(Job[] populate, KeyPair shared, SymmetricKey context, byte[] buffer, long globalOffset, int bufferOffset, int length, int patience, Priority priority) throws TimeoutException {
        TraceRecord trace = new TraceRecord();
        long position = globalOffset;
        int total = 0;
        try {
            SegmentReader reader = this.openReader(context);
            long deadline = Time.millis() + patience;
            int remaining = length;
            int offset = bufferOffset;
            while (remaining > 0) {
                long now = Time.millis();
                if (now >= deadline) {
                    if (total <= 0) {
                        log.info("timeout after while reading from " + this.getLocalDescriptor());
                        throw new TimeoutException();
                    }
                    log.info("timeout after " + total + " while reading from " + this.getLocalDescriptor());
                    return total;
                }
                int read = reader.read(position, buffer, offset, remaining, priority, deadline - now);
                if (read == -1) {
                    // end of data: report what was read so far, -1 only if nothing was read
                    return total != 0 ? total : read;
                }
                position += read;
                offset += read;
                total += read;
                remaining -= read;
            }
            return total;
        }
        finally {
            // The logged start is the original offset, because position has advanced by exactly
            // total.
            trace.record("Served from " + (position - total) + ", len: " + total);
        }
    }

    @Override public final void saveToFile(File file, SymmetricKey context) {
        this.store.storePiece(this.getLocalDescriptor().getLocator(), context, file);
    }

    private SegmentReader openReader(SymmetricKey context) {
        SegmentReader oldReader, reader;
        synchronized (this) {
            oldReader = currentReader;
            // A reader opened with a key cannot serve a read without one, or the reverse, so a
            // change in whether a key is given forces a new reader. Keyless readers span only up
            // to the data offset, and keyed ones span the full size.
            if (oldReader == null || oldReader.isExpired() || oldReader.hasEncryptionKey() != (context != null)) {
                ReferenceContent descriptor = this.getLocalDescriptor();
                long length = context == null ? descriptor.getDataOffset() : descriptor.getSize();
                currentReader = this.store.openReader(descriptor.toPair(), context, length);
            }
            reader = currentReader;
        }
        return reader;
    }

    public final ReferenceContent getLocalDescriptor() {
        return (ReferenceContent) super.getDescriptor();
    }

    @Override public final void open() {
    }

    @Override public final void close() {
    }

    /**
     * Accepts at most one key, which must match the key encoded in the descriptor's tag; both
     * checks are assertions only. Every path that does not throw returns null.
     */
    @Override public final Job download(long now, KeyPair... delete) throws UploadFailureException,
            FileNotHereUploadException, ChainedIOException, InterruptedException {
        assert delete.length == 1 || delete.length == 0;
        assert delete.length == 0 || delete[0].equals(BlobRecord.parseHeader(this.getLocalDescriptor().toPair().getTag().getIndex()));
        // Content that is not fully present in the store cannot be offered, so this fails before
        // any other check.
        if (!this.isComplete()) {
            throw new FileNotHereUploadException((String) null);
        }
        if (!this.store.isCached(this.getLocalDescriptor().toPair())) {
            try {
                // Blocks until the store answers the event. A true answer means the entry checks
                // out, and listeners are told with the given keys.
                BooleanFutureAdapter checkFuture = new BooleanFutureAdapter();
                this.store.recordEvent(checkFuture, this.getLocalDescriptor().toPair());
                if (Boolean.TRUE.equals(checkFuture.get())) {
                    // verified complete now
                    DomainApplication.getCache().notifyListeners(delete, this.getLocalDescriptor());
                    return null;
                }
                try {
                    KeyPair shared = delete.length == 0 ? null : delete[0];
                    // Otherwise the whole content is streamed through itself into a parsing
                    // session, and the blob id is rebuilt from the parsed pieces and the size. The
                    // assertion compares that id with the locator.
                    StreamParser parser = this.store.openSession(new UnnamedStream(new ContentInputStream(this, shared)));
                    BlobId parsed = new BlobId(parser.getResult().getPieces(), this.getLocalDescriptor().getSize());
                    assert parsed.equals(this.getLocalDescriptor().getLocator());
                }
                catch (ChainedIOException cioe) {
                    // Connection errors pass through unchanged; any other read error becomes
                    // FileNotHereUploadException.
                    throw cioe;
                }
                catch (IOException ioe) {
                    throw new FileNotHereUploadException("Could not read the local file: " + ioe.getMessage(), ioe);
                }
            }
            catch (AbortException shouldNotHappen) {
                throw new RuntimeException(shouldNotHappen);
            }
        }
        return null;
    }

    @Override public final long getSize() {
        // The size is the data offset, which matches the length of the keyless reader rather than
        // the descriptor's full size.
        return this.getLocalDescriptor().getDataOffset();
    }

    @Override public final boolean isComplete() {
        // Counts as complete only at a completion value of exactly 1.
        return this.store.getCompletion(this.getLocalDescriptor().getLocator()) == 1.;
    }

    @Override public final void subscribe(ContentListener listener, KeyPair requestor) {
        // The requestor must be the key encoded in the tag, which is checked by assertions only.
        // State changes are relayed through ForwardingStateListener.
        assert BlobRecord.parseHeader(this.getLocalDescriptor().toPair().getTag().getIndex()).equals(requestor);
        this.store.recordEvent(new ForwardingStateListener(this, listener), this.getLocalDescriptor().toPair());
    }

    @Override public final void fetch(UploadManager up, FlagsListener listener) {
        this.store.recordEvent(new ForwardingListener(this, listener), this.getLocalDescriptor().toPair());
    }

}
