/*
 * Buffers finished pieces in a local block cache and uploads them in the background on WorkQueue's
 * two worker threads. onPieceReady stores a piece's 32 blocks and queues a PieceRequest. process
 * later reads the blocks back, uploads them through the direct uploader with endless 30-second
 * retries, and reports the outcome to the UploadCache. A count of running operations plus the open
 * flag, guarded by the uploadCache monitor, keeps onIdle from clearing everything before startup
 * finishes, before close, or while a store is in flight.
 */
package app.blob;

import app.block.Block;
import app.cache2.CacheBackend;
import app.cache2.CacheException;
import app.cache2.CacheKey;
import app.piece.PieceHash;
import app.piece.PieceHashes;
import app.piece.PieceVerifier;
import blobs.Blob;
import blobs.Piece;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.fault.AbortException;
import app.events.TaskListener;
import app.events.TaskObserver;
import pieces.transfer.PieceStoreRequest;
import pieces.transfer.PieceTransferBase;
import rpc.errors.ChainedIOException;
import stream.transfer.SyncReference;

public class PieceUploader extends WorkQueue<PieceRequest> implements PieceVerifier {
    private static final Logger LOG = LoggerFactory.getLogger(PieceUploader.class);
    private static final boolean assertionsDisabled = !PieceUploader.class.desiredAssertionStatus();
    private final PieceTransferBase directUploader;
    private final CacheBackend uploadCache;
    private final UploadCache blobCache;
    private final Logger log;
    private final HashSet<Piece> abortedBlobs;
    private final ArrayList<PieceRequest> pendingPieces;
    private boolean cleared;
    private boolean open;
    private int pendingCount;
    /**
     * Starts at 1 from the constructor's beginOperation; finishStartup ends that operation.
     */
    private int pendingStores;
    private long sizeAtStart;
    /**
     * Only the first upload failure reaches the class logger; later failures go only to the
     * instance log.
     */
    private boolean uploadErrorLogged;

    public PieceUploader(
            Logger log,
            CacheBackend uploadCache,
            PieceTransferBase directUploader,
            UploadCache blobCache) throws IOException {
        super("Piece Uploader");
        uploadErrorLogged = false;
        this.log = log;
        this.pendingStores = 0;
        this.blobCache = blobCache;
        this.directUploader = directUploader;
        this.uploadCache = uploadCache;
        this.cleared = false;
        this.sizeAtStart = uploadCache.size();
        this.pendingCount = 1;
        this.abortedBlobs = new HashSet();
        this.open = true;
        this.pendingPieces = new ArrayList();
        beginOperation();
        uploadCache.dump(log);
    }

    /**
     * Runs on a worker thread for each dequeued request. On success it reads the blocks, hashes
     * them, opens a store request, uploads, then releases the piece so waiting blobs can finish.
     * If the blocks cannot be read it falls back to directUploader.sendPiece and fails the piece
     * only when that returns false.
     */
    @Override
    protected final void process(final PieceRequest item) throws InterruptedException {
        if (this.isAborted(item)) {
            this.log.debug(new StringBuilder("Skipping ").append(item).toString());
            this.blobCache.flush();
            return;
        }
        final UploadThread currentThread = (UploadThread) Thread.currentThread();
        final PieceHash pieceId = item.getPiece();
        try {
            try {
                this.log.debug(new StringBuilder("Loading ").append(item).toString());
                Block[] blocks;
                PieceHashes hashes;

                try {
                    blocks = readBlocks(pieceId);
                    hashes = new PieceHashes(blocks);
                    // The byte count is countPresent * 131072 / 512, which is countPresent * 256;
                    // with all 32 blocks present it is 8192.
                    final PieceStoreRequest entry = this.blobCache.startPiece(pieceId, hashes.countPresent() * 131072 / 512);
                    // Registered on the thread so abortBlob, called from another thread, can fail
                    // this exact store request.
                    currentThread.setTask(item, entry);
                    if (!PieceUploader.assertionsDisabled && !hashes.getKey().equals(pieceId)) {
                        throw new AssertionError(new StringBuilder().append(hashes.getKey()).append(" vs ").append(pieceId).toString());
                    }
                    this.uploadWithRetry(pieceId, item.getSource(), entry, blocks, hashes);
                    this.blobCache.release(pieceId);
                }
                catch (IOException e) {
                    // A zero-byte store request is still registered so the piece can be aborted
                    // while checking.
                    PieceStoreRequest entry = this.blobCache.startPiece(pieceId, 0L);
                    currentThread.setTask(item, entry);
                    if (!this.checkWithRetry(entry, pieceId)) {
                        throw e;
                    }
                    this.blobCache.release(pieceId);
                }
            } catch (IOException e) {
                final String msg = "Upload of " + pieceId + " failed";
                this.log.warn(msg, e);
                if (!this.uploadErrorLogged) {
                    this.uploadErrorLogged = true;
                    PieceUploader.LOG.warn("UploadQueueSink: " + msg);
                }
                // Stores the error and forces a recheck of the blobs mapped to this piece.
                // checkReady throws for them unless an earlier piece of the blob is still in
                // progress.
                this.blobCache.failPiece(pieceId, e);
            }
            catch (AbortException ignored) {}
        } finally {
            currentThread.clearTask();
        }
    }

    /**
     * Counts as an operation while the blocks are stored so onIdle cannot clear the cache
     * mid-write, then reports progress and queues the piece. A full cache (CacheException), or a
     * store failure while not shut down, sends the piece straight to the direct uploader instead.
     * A store failure during shutdown is rethrown.
     */
    @Override
    @lombok.SneakyThrows(app.codec2.TaskAbortedException.class)
    public final void onPieceReady(final TaskObserver events, final SyncReference source, final PieceHash piece, final PieceHashes hashes, final Block[] blocks, final long sequence) throws IOException, InterruptedException {
        try {
            assert source != null;
            try {
                this.beginOperation();
                this.log.debug(new StringBuilder("Storing ").append(piece).toString());
                this.uploadCache.putAll(piece, hashes, blocks);
                // For example, 32 present blocks report 32 * 131072 = 4194304 bytes.
                events.onProgress(hashes.countPresent() * 131072);
                events.onComplete();
                enqueuePiece(piece, source, sequence);
                return;
            }
            finally {
                this.endOperation();
            }
        }
        catch (CacheException ex) {
            this.log.debug("Cache full - falling back to direct upload for " + piece);
            this.directUploader.onPieceReady(events, source, piece, hashes, blocks, sequence);
            return;
        }
        catch (IOException storeError) {
            if (this.isShutdown()) {
                throw storeError;
            }
            this.log.warn("Could not store piece " + piece + " into upload cache - falling back to direct upload.", storeError);
        }
        this.directUploader.onPieceReady(events, source, piece, hashes, blocks, sequence);
    }

    /**
     * When no operation remains and the uploader is closed, this starts or wakes a worker so it
     * can reach onIdle. startOrNotify runs after leaving the uploadCache monitor, which keeps the
     * lock order this-then-uploadCache used by abortBlob and onIdle.
     */
    private void endOperation() {
        boolean notifyPending = false;
        synchronized (this.uploadCache) {
            --this.pendingStores;
            assert this.pendingStores >= 0;
            if (!hasPendingWork()) {
                notifyPending = true;
            }
        }
        if (notifyPending) {
            super.startOrNotify();
        }
    }

    public final void close() {
        boolean notifyPending = false;
        synchronized (this.uploadCache) {
            this.open = false;
            if (!hasPendingWork()) {
                notifyPending = true;
            }
        }
        if (notifyPending) {
            super.startOrNotify();
        }
    }

    private void beginOperation() {
        synchronized (this.uploadCache) {
            ++this.pendingStores;
        }
    }

    /**
     * Returns true while any operation is counted or the uploader is still open; onIdle clears
     * only when this is false.
     */
    private boolean hasPendingWork() {
        synchronized (this.uploadCache) {
            return this.pendingStores > 0 || this.open;
        }
    }

    /**
     * Ends the constructor's operation, so startup restores are queued before the cache can be
     * cleared.
     */
    public final void finishStartup() {
        this.endOperation();
    }

    private boolean isAborted(final PieceRequest piece) {
        synchronized (this.uploadCache) {
            return piece.isSourceAvailable(this.abortedBlobs);
        }
    }

    /**
     * Does nothing until a worker has started, so such a blob is not recorded. Once a worker is
     * running, later requests from the blob are skipped and each worker's current store request
     * for it is failed with AbortException.
     */
    public final synchronized void abortBlob(Piece blobId) {
        synchronized (this.uploadCache) {
            if (super.isStarted()) {
                this.log.debug(new StringBuilder("Aborting blob upload ").append(blobId).toString());
                this.abortedBlobs.add(blobId);
                this.primaryThread.abortBlob(blobId);
                this.secondaryThread.abortBlob(blobId);
            }
        }
    }

    /**
     * Called by WorkQueue with its monitor held. When nothing is pending it settles every tracked
     * piece, closes the block cache, forgets aborted blobs and resets the blob cache, then lets
     * the superclass signal idle.
     */
    @Override
    protected final void onIdle() {
        synchronized (this.uploadCache) {
            assert this.pendingStores >= 0;
            assert this.queue.isEmpty() : this.queue;
            if (!this.hasPendingWork() && this.pendingPieces.isEmpty()) {
                this.log.debug("Clearing upload cache");
                this.blobCache.releaseAll();
                this.uploadCache.close();
                this.cleared = true;
                this.abortedBlobs.clear();
                this.blobCache.reset();
            }
        }
        super.onIdle();
    }

    /**
     * Queues a piece from the block cache for the given blob inside its own operation. A piece
     * without all 32 blocks is logged with diagnostics but still queued, so process will fall back
     * to sendPiece for it.
     */
    public final void restorePiece(final PieceHash piece, final Piece blobId, final long sequence) {
        try {
            this.beginOperation();
            assert this.hasPendingWork();
            final byte numBlocks = this.uploadCache.countBlocks(piece);
            if (numBlocks != 32) {
                final String msg = "Piece " + piece + " of blob " + blobId + " not found in cache, " + numBlocks + ", cleared: " + this.cleared + ", sizeatstart: " + this.sizeAtStart + ", size now: " + this.uploadCache.size();
                this.log.info(msg);
            }
            this.log.debug(new StringBuilder("Restoring ").append(piece).append(", ").append(numBlocks).toString());
            enqueuePiece(piece, new SyncReference(blobId), sequence);
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        finally {
            this.endOperation();
        }
    }

    /**
     * Queues each piece whose 32 blocks are all cached, using the blob's size as the sequence.
     * Returns true only if every piece was cached, including when the blob has no pieces. The
     * outer operation keeps the count above zero across the nested restorePiece calls.
     */
    public final boolean announce(final Piece blobId, final Blob blob) throws IOException {
        this.beginOperation();
        try {
            this.log.debug(new StringBuilder("Announce interest ").append(blobId).toString());
            boolean cached = true;
            for (final PieceHash pieceId : blob.getPieces()) {
                if (this.uploadCache.countBlocks(pieceId) == 32) {
                    this.restorePiece(pieceId, blobId, blob.getSize());
                }
                else {
                    cached = false;
                }
            }
            return cached;
        }
        finally {
            this.endOperation();
        }
    }

    /**
     * clearPiece marks the piece as queued and drops any earlier error, so its progress reads 0
     * and addUpload treats it as known.
     */
    private void enqueuePiece(final PieceHash piece, final SyncReference source, final long sequence) {
        this.blobCache.clearPiece(piece);
        super.enqueue(new PieceRequest(piece, source, sequence));
    }

    /**
     * Repeats sendPiece while it throws ChainedIOException, calling onComplete and sleeping 30000
     * ms before each retry; other failures propagate.
     */
    @lombok.SneakyThrows(app.codec2.TaskAbortedException.class)
    private boolean checkWithRetry(final TaskListener entry, final PieceHash pieceId) throws InterruptedException, AbortException {
        while (true) {
            try {
                this.log.debug(new StringBuilder("Checking ").append(pieceId).toString());
                return this.directUploader.sendPiece(pieceId);
            }
            catch (ChainedIOException ex) {
                entry.onComplete();
                this.log.warn("Problem while uploading " + pieceId + ", retrying in 30000ms", ex);
                Thread.sleep(30000L);
            }
        }
    }

    /**
     * Reads blocks 0 to 31 in order; the first missing block aborts with an IOException naming its
     * key.
     */
    private Block[] readBlocks(final PieceHash piece) throws IOException {
        final Block[] blocks = new Block[32];
        for (byte i = 0; i < blocks.length; ++i) {
            CacheKey key = new CacheKey(piece, i);
            final Block block = this.uploadCache.get(key);
            if (block == null) {
                throw new IOException(new StringBuilder("Block not found in cache: ").append(key).toString());
            }
            blocks[i] = block;
        }
        return blocks;
    }

    /**
     * Retries forever on IOException, with onComplete and a 30000 ms sleep between attempts; it
     * leaves only on success, AbortException or interrupt.
     */
    @lombok.SneakyThrows(app.codec2.TaskAbortedException.class)
    private void uploadWithRetry(final PieceHash pieceId, final SyncReference source, final TaskObserver events, final Block[] blocks, final PieceHashes hashes) throws InterruptedException, AbortException {
        while (true) {
            try {
                this.log.debug(new StringBuilder("Uploading ").append(pieceId).toString());
                this.directUploader.onPieceReady(events, source, pieceId, hashes, blocks, -1L);
            }
            catch (IOException ex) {
                events.onComplete();
                this.log.warn("Problem while uploading " + pieceId + ", retrying in 30000ms", ex);
                Thread.sleep(30000L);
                continue;
            }
            break;
        }
    }
}
