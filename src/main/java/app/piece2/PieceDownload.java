/*
 * Tracks the download of one piece as an array of block requests. The first 32 slots are the
 * piece's own blocks, and the remaining 22 are extra slots whose results can fill gaps among the
 * first 32. Blocks come from the cache through loadFromCache, or from callers through addBlock.
 * Blocks can also be created and dispatched to a RequestQueue by requestBlocks, once setSources
 * has supplied the layout and permissions. Blocks arriving from the network go through
 * recordBlock, and finish assembles and decodes the piece once 32 blocks are counted. Both the end
 * of the download and giving up in checkDeadline are signalled by throwing a PeerException that
 * carries this download.
 */
package app.piece2;

import app.block.Block;
import app.block.Digest;
import app.block.ShardId;
import app.cache2.CacheBackend;
import app.cache2.CacheKey;
import app.codec2.Formats;
import app.piece.PieceDownloadPermission;
import app.piece.PieceHash;
import app.piece.PieceSet;
import app.piece.PieceTable;
import codec2.BlockCodec;
import java.io.IOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import lombok.SneakyThrows;
import net.ixvatra.BlockHashMismatchException;
import sys.Time;

public class PieceDownload {
    private static final Logger LOG = LoggerFactory.getLogger(PieceDownload.class);

    private final PieceHash piece;
    /**
     * Indexed by block position: slots 0–31 hold the piece's blocks and 32–53 the extra ones. A
     * null slot has no request yet.
     */
    private final BlockRequest[] blocks;
    private final long startTime;
    /**
     * Refreshed by addBlock and by non-HINT recordBlock calls; checkDeadline compares the clock
     * against it.
     */
    private long lastProgressTime;
    /**
     * Counts blocks taken from the cache or recorded. finish acts once it reaches 32, whichever
     * slots they came from.
     */
    private int finishedBlocks;
    private boolean urgent;
    private PieceSet layout;
    private PieceTable permissions;
    private PieceDownloadPermission permitTracker;
    private int verifiedBlocks;
    private int networkBlocks;
    /**
     * Stays -1 until finish has run to its end.
     */
    private long completionTime = -1;

    PieceDownload(final PieceHash piece) {
        LOG.info("Starting download of piece " + piece);
        this.piece = piece;
        this.blocks = new BlockRequest[54];
        this.startTime = Time.millis();
        this.lastProgressTime = startTime;
        this.finishedBlocks = 0;
        this.urgent = false;
    }

    public final void loadFromCache(final CacheBackend cache) throws PeerException {
        for (byte i = 0; i < 32; i++) {
            final CacheKey key = new CacheKey(piece, i);

            try {
                final Block data = cache.get(key);

                if (data != null) {
                    // A cache hit needs a request to hold the value, so one is created at HINT
                    // priority when nobody has asked for that block yet.
                    if (blocks[i] == null) {
                        blocks[i] = new BlockRequest(this, i, Priority.HINT);
                    }
                    finishedBlocks++;
                    blocks[i].complete(data, true);
                }
            } catch (IOException e) {
                LOG.warn("Error while trying to read " + key + " from cache", e);
            }
        }
        // If all 32 blocks came from the cache, finish ends the download at once by throwing
        // PeerException.
        finish();
    }

    public final void setSources(final PieceDownloadPermission permitTracker, final PieceTable permissions) {
        layout = permissions.getLayout();
        this.permissions = permissions;
        this.permitTracker = permitTracker;
    }

    public final void addBlock(final BlockRequest request) {
        assert request.getBlockIndex() < 32;
        lastProgressTime = Time.millis();
        // Once any added request is urgent, the whole piece stays urgent, and flushToCache passes
        // that flag to every cache write.
        urgent |= request.getPriority().isUrgent();
        final byte index = request.getBlockIndex();
        final BlockRequest existing = blocks[index];
        if (existing == null) {
            blocks[index] = request;
        }
        else {
            // A second request for the same position does not replace the first; it is attached to
            // it as a listener.
            existing.addListener(request);
        }
    }

    @SneakyThrows
    public final void finish() throws PeerException {
        // Does nothing until 32 blocks are counted. A normal return therefore means blocks are
        // still missing.
        if (finishedBlocks >= 32) {
            final Block[] data = new Block[32];

            // index[k] records which slot supplied data[k]; it starts as the identity and changes
            // when an extra slot fills a gap.
            final int[] index = new int[data.length];
            int next;
            for (next = 0; next < data.length; next++) {
                final BlockRequest request = blocks[next];
                data[next] = (Block) request.getValue();
                index[next] = next;
            }
            // fill missing slots of the first 32 blocks with results from the spare blocks
            int spare = data.length;
            // Example: if data[5] is null and slot 32 has a value, data[5] gets it and index[5]
            // becomes 32. Extra slots with no value are skipped, and the same gap waits for the
            // next slot.
            for (next = 0; spare < blocks.length; spare++) {
                while (next < data.length && data[next] != null) {
                    next++;
                }
                if (next == data.length) break;
                final BlockRequest request = blocks[spare];
                final Block spareBlock = (Block) request.getValue();
                if (spareBlock != null) {
                    data[next] = spareBlock;
                    index[next] = spare;
                }
            }

            // Without a layout nothing is decoded; the loop only asserts that the first 32
            // requests are done.
            if (layout == null) {
                for (int i = 0; i < data.length; i++) {
                    final BlockRequest request = blocks[i];

                    assert request.isDone();
                }
            }
            else {
                // With a layout, the assembled blocks and their source slots are decoded against
                // the piece hashes.
                BlockCodec.decodeBlocks(layout.getPieceHashes(), data, index);
            }
            // Blocks still pending are completed from the decoded data through recordBlock, which
            // verifies each one.
            for (int i = 0; i < data.length; i++) {
                final BlockRequest request = blocks[i];
                if (!request.isDone()) {
                    try {
                        // recordBlock verifies each block against its layout hash. A verification
                        // failure comes out as BlockHashMismatchException and is rethrown unchecked.
                        recordBlock(request, data[i]);
                    }
                    catch (BlockHashMismatchException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // Extra requests still pending are completed with no value once the piece has been
            // assembled.
            for (int i = data.length; i < blocks.length; i++) {
                if (blocks[i] != null && !blocks[i].isDone()) {
                    blocks[i].complete(null, false);
                }
            }
            completionTime = Time.millis() - startTime;
            LOG.info("Ending piece download " + piece + ", took " + Formats.formatDuration(completionTime));
            // The end of the download is reported by throwing, so callers must catch PeerException
            // to learn the piece is finished.
            throw new PeerException(this);
        }
    }

    @SneakyThrows
    public final void requestBlocks(final RequestQueue fetchState) throws DownloadFailedException, PeerException {
        int missingBlocks;
        Priority priority;
        Priority highestPriority;
        byte highestBlock;

        while (true) {
            // Nothing is requested until setSources has provided a layout.
            if (layout == null) break;
            // Starts at 32 and drops for each open request in any slot, leaving the number of new
            // requests needed to reach 32.
            missingBlocks = 32;
            highestPriority = priority = Priority.HINT;
            highestBlock = 0;
            for (final BlockRequest request : blocks) {
                if (request != null) {
                    if (request.isOpen()) {
                        missingBlocks--;
                    }
                    final Priority effectivePriority = request.getEffectivePriority();
                    // priority ends as the highest effective priority among all requests, never
                    // below HINT. highestBlock is the first slot whose own priority is highest,
                    // and stays 0 if none is above HINT.
                    if (effectivePriority.isHigherThan(priority)) {
                        priority = effectivePriority;
                    }

                    if (request.getPriority().isHigherThan(highestPriority)) {
                        highestBlock = request.getBlockIndex();
                        highestPriority = request.getPriority();
                    }
                }
            }

            // place each missing request into the first free slot of the layout
            int unfilled = missingBlocks;
            // New requests take the lowest-numbered empty slots within the first getPieceCount()
            // slots, and each gets the highest priority found.
            for (int added = 0; added < missingBlocks; added++) {
                int free = -1;
                for (int i = 0; i < layout.getPieceCount(); i++) {
                    if (blocks[i] == null) {
                        free = i;
                        break;
                    }
                }
                if (free < 0) break;
                blocks[free] = new BlockRequest(this, (byte) free, priority);
                unfilled--;
            }

            // When the free slots run out before enough requests exist, every request is failed
            // with the first recorded block error and the same exception is thrown.
            if (unfilled > 0) {
                final DownloadFailedException error = new DownloadFailedException(piece, findFirstError(blocks));
                abortAll(error);
                throw error;
            }

            boolean sendAvailable = true;
            // Visits every slot once, starting just below highestBlock and wrapping: with
            // highestBlock 3 the order is 2, 1, 0, 53, 52, …, 4, 3.
            for (int i = 1; i <= blocks.length; i++) {
                byte index = (byte) (highestBlock - i);
                if (index < 0) {
                    index += blocks.length;
                }
                final BlockRequest request = blocks[index];
                if (request != null) {
                    assert index == request.getBlockIndex();
                    request.raisePriority(priority);
                    if (request.shouldRequeue()) {
                        // The non-short-circuit & keeps dispatching the remaining blocks even
                        // after one dispatch has returned false.
                        sendAvailable = dispatchBlock(fetchState, request) & sendAvailable;
                    }
                }
            }
            // When every dispatch succeeded the loop ends with finish; otherwise it runs again
            // with a fresh count.
            if (sendAvailable) {
                finish();
                break;
            }
        }
    }

    /**
     * Returns null when no request has failed, and that null is passed on to the
     * DownloadFailedException.
     */
    private static IOException findFirstError(final BlockRequest[] blocks) {
        for (final BlockRequest request : blocks) {
            if (request != null && request.isFailed()) {
                return (IOException) request.getError();
            }
        }
        return null;
    }

    /**
     * Returns false only when the permission table has no shard for the block, after marking that
     * request failed.
     */
    private boolean dispatchBlock(final RequestQueue fetchState, final BlockRequest request) {
        final byte index = request.getBlockIndex();
        final Digest hash = layout.getHash(index);
        assert hash != null : layout + ", " + request;
        // A block with the empty digest is satisfied locally with Block.EMPTY, so no network
        // request is made.
        if (Digest.EMPTY.equals(hash)) {
            try {
                recordBlock(request, Block.EMPTY);
            }
            catch (final BlockHashMismatchException e) {
                throw new RuntimeException(e);
            }
            return true;
        }

        final ShardId refs = permissions.getPermission(index);
        if (refs.equals(ShardId.NONE)) {
            failBlock(request, new IOException("Block not present"));
            return false;
        }
        // Other blocks are queued with their hash, shard, permission tracker and offset, for a
        // RequestQueue to hand out.
        fetchState.enqueue(new QueuedDownload(request, hash, refs, permitTracker, permissions.getOffset(index)));
        return true;
    }

    public final PieceHash getPiece() {
        return piece;
    }

    public final int getVerifiedBlocks() {
        return verifiedBlocks;
    }

    public final int getNetworkBlocks() {
        return networkBlocks;
    }

    public final long elapsedSince(final long now) {
        return now - startTime;
    }

    public final long getCompletionTime() {
        return completionTime;
    }

    /**
     * Verification comes before any counter changes, so a mismatching block leaves the counts and
     * the request untouched while the exception propagates.
     */
    public final void recordBlock(final BlockRequest request, final Block data) throws BlockHashMismatchException {
        assert blocks[request.getBlockIndex()] == request;
        data.verify(layout.getHash(request.getBlockIndex()));
        finishedBlocks++;
        // Empty blocks count toward finishing but not toward verifiedBlocks. Overflow requests are
        // also counted in networkBlocks.
        if (data != Block.EMPTY) {
            verifiedBlocks++;
        }
        if (request.isOverflow()) {
            networkBlocks++;
        }
        blocks[request.getBlockIndex()].complete(data, false);
        // HINT blocks do not count as progress for checkDeadline.
        if (request.getPriority() != Priority.HINT) {
            lastProgressTime = Time.millis();
        }
    }

    public final void failBlock(final BlockRequest request, final IOException reason) {
        assert blocks[request.getBlockIndex()] == request;
        request.setFailure(reason);
    }

    public final void abortAll(final DownloadFailedException error) {
        for (final BlockRequest request : blocks) {
            if (request != null) {
                request.fail(error);
            }
        }
    }

    /**
     * Writes only done, non-forced blocks from the first 32 slots, then empties all 54 slots. If a
     * cache write throws, the clearing step is skipped.
     */
    public final void flushToCache(final CacheBackend cache) throws IOException {
        for (byte i = 0; i < 32; i++) {
            if (blocks[i] == null) continue;
            if (!blocks[i].isDone() || blocks[i].isForced()) continue;
            final CacheKey key = new CacheKey(piece, i);
            cache.put(key, (Block) blocks[i].getValue(), urgent);
        }
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = null;
        }
    }

    public final BlockRequest getBlock(final byte index) {
        return blocks[index];
    }

    /**
     * Once the clock is past the last progress time, the download ends only if every non-HINT
     * request is done. The remaining HINT requests are then failed and PeerException is thrown.
     * Any pending non-HINT request makes it return at once.
     */
    public final void checkDeadline(final long now) throws PeerException {
        if (now > lastProgressTime) {
            for (final BlockRequest request : blocks) {
                if (request == null) continue;
                if (request.getPriority() == Priority.HINT) continue;
                if (!request.isDone()) return;
            }
            final IOException reason = new IOException("not needed any more");
            for (final BlockRequest request : blocks) {
                if (request != null && !request.isDone()) {
                    request.fail(reason);
                }
            }
            throw new PeerException(this);
        }
    }

    @Override
    public String toString() {
        // A request falls into at most one of want and sent. A request counts as returned whether
        // it succeeded or failed.
        int active = 0, want = 0, sending = 0, returned = 0, succeeded = 0, none = 0;
        for (final BlockRequest request : blocks) {
            if (request == null) {
                none++;
                continue;
            }
            if (request.isNotRequeued()) {
                active++;
            }
            if (request.isQueueable()) {
                want++;
            }
            else if (request.isCancelled()) {
                sending++;
            }
            if (request.isDone()) {
                returned++;
                if (!request.isFailed()) {
                    succeeded++;
                }
            }
        }
        return "Piece Download " + piece + ", enqueued: " + active + ", want send: " + want + ", sent: " + sending + ", returned: " + returned + ", success: " + succeeded + ", null:" + none + ", age: " + Formats.formatCompactDuration(Time.millis() - startTime) + ", permission age: " + permitTracker;
    }
}
