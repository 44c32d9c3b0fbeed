/*
 * Uploads a piece's missing blocks, either by posting the whole piece over HTTP or by sending
 * single blocks to block servers named in an upload permission from the proxy. onPieceReady runs a
 * retry loop: it gets the missing block indexes from the proxy (fetchBlockList), fills the absent
 * blocks with BlockCodec, asks for a permission (requestBlockList), sends blocks (sendBlocks) and
 * reports the signed headers back (storePieces), which returns the new missing list. A set of
 * excluded bucket keys is shared by sendBlocks and requestBlockList, so keys that failed in one
 * round are left out of the next permission request. A per-piece lock is held for the whole
 * upload. The HTTP path needs initHttp to have been called first.
 */
package pieces.transfer;

import app.blob.UploadCallback;

import app.block.Block;
import app.block.ShardId;
import app.block.SignedHeader;

import app.codec2.Formats;

import app.events.TaskObserver;

import app.lock.request.SignatureTypeMessage;

import app.message.LimitRecord;

import app.piece.PieceHash;
import app.piece.PieceHashes;
import app.piece.PieceSet;
import app.piece.UploadPermission;

import app.reports.ReportBatcher;

import app2.AppLifecycle;

import block.driver.BlockFetcher;
import block.driver.BlockSender;

import codec2.BlockCodec;

import flags.Flags;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.ixvatra.BlockServerFullException;
import net.ixvatra.DiskIoException;
import net.ixvatra.BucketInTransferException;
import net.ixvatra.UnknownBucketException;
import net.ixvatra.FlaggedKindMessage;
import net.ixvatra.BucketNotFoundException;
import net.ixvatra.NoBlockServerFoundException;
import net.ixvatra.PongMessage;
import net.ixvatra.BucketNotWritableException;
import net.ixvatra.BlockHashMismatchException;

import rpc.errors.ChainedIOException;
import rpc.errors.DeadlineException;
import rpc.errors.RemoteException;

import stream.transfer.SyncReference;

import sys.ArrayUtils;
import sys.Time;

import visitor.BlobHolder;
import visitor.BooleanHolder;
import visitor.ByteArrayHolder;
import visitor.MessageVisitor;
import visitor.UploadPermissionHolder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class PieceUploader extends PieceTransferBase {

    private static final Logger log = LoggerFactory.getLogger(PieceUploader.class);

    private final BlockSender sender;

    /**
     * Stays null until initHttp runs; while it is null, onPieceReady uses only the per-block path.
     */
    private HttpPieceUploader httpUploader;

    private final MessageVisitor proxy;

    /**
     * Paces uploads: it is called before each block send and is also handed to the HTTP uploader.
     */
    private final UploadCallback throttle;

    /**
     * Holds one lock per piece hash, taken at the start of onPieceReady and released in its
     * finally block.
     */
    private final PieceLockSet inFlight;

    public PieceUploader(MessageVisitor proxy, BlockSender sender, UploadCallback throttle) {
        this.proxy = proxy;
        this.sender = sender;
        this.throttle = throttle;
        this.inFlight = new PieceLockSet();
    }

    /**
     * Optional; without this call the HTTP branch of onPieceReady is never chosen.
     */
    public final void initHttp() {
        this.httpUploader = new HttpPieceUploader(throttle);
    }

    /**
     * Uploads the missing blocks of a piece, over HTTP when possible and otherwise block by block,
     * retrying after failures.
     */
    @Override
    @lombok.SneakyThrows(app.codec2.TaskAbortedException.class)
    public final void onPieceReady(TaskObserver progress, SyncReference stream,
            PieceHash pieceHash, PieceHashes hashes, Block[] shards, long deadline)
            throws IOException, InterruptedException {

        // Exactly 32 shards are expected; they are copied into the first slots of a larger array
        // before the missing blocks are filled in.
        assert shards.length == 32 : shards.length;

        // Lives for the whole call, so a bucket key that fails in one round stays excluded in
        // every later permission request for this piece.
        HashSet<ShardId> excluded = new HashSet<>(); // bucket keys that failed uploads

        // Acquired before the try, so the finally block releases only a lock that was actually
        // taken.
        inFlight.acquire(pieceHash);

        try {
            PieceSet pieceSet = new PieceSet(hashes);

            // Only this first list goes through hashes.compact; the lists fetched again later in
            // the loop are used as returned.
            byte [] missing = hashes.compact(fetchBlockList(pieceHash, hashes));

            // successfull counts blocks credited across all rounds, fails counts every
            // IOException, and tries counts consecutive failed rounds, reset after each successful
            // round.
            int successfull=0;
            long startTime = Time.millis();
            int fails=0,tries=0;

            loop:
            while (missing.length > 0) {
                try {
                    // The per-block path is chosen when the avoidhttpupload property is set, when
                    // the number missing is no more than hashes.countPresent(), when there is no
                    // HTTP uploader, or when it refuses. For example, if countPresent() returns 20
                    // and 5 blocks are missing, blocks are sent singly.
                    if (System.getProperty("avoidhttpupload") != null || missing.length <= hashes.countPresent()
                            || this.httpUploader == null || !this.httpUploader.canUpload())
                    {
                        if (log.isDebugEnabled())
                            log.trace("storing piece " + pieceHash + ": missing blocks = " + missing.length + ": "
                                    + Arrays.toString(missing));

                        ArrayList<SignedHeader> headers = null;

                        // sendBlocks looks shards up by block index, so the missing blocks must
                        // sit in this larger array at their own indexes; extendBlocks fills them
                        // and returns the updated piece set.
                        Block[] tmp = new Block[54];
                        System.arraycopy(shards, 0, tmp, 0, shards.length);
                        pieceSet = BlockCodec.extendBlocks(pieceSet, tmp, missing);

                        UploadPermission permit = requestBlockList(pieceHash, pieceSet, excluded);

                        byte [] permitted = permit.getBlockIndexes();

                        // If the permission covers a different list than the one planned, nothing
                        // is sent this round. An empty permitted list ends the loop with nothing
                        // left to upload; otherwise the code waits 30 s (1 s in verbose mode) and
                        // fetches the list again.
                        if (!ArrayUtils.equalBytes(permitted, missing)) {
                            // block list changed in the meantime
                            if (permitted.length == 0) {
                                missing = permitted;
                            } else {
                                log.info("Block list changed: " + Arrays.toString(missing) + " vs. " + Arrays.toString(permit.getBlockIndexes()));
                                Thread.sleep(Flags.verbose ? 1000 : 30000);
                                missing = fetchBlockList(pieceHash, hashes);
                            }
                            continue loop;
                        }

                        // Kept only for the log message below.
                        int plannedMissing = missing.length;

                        // Returns only when at least one block was stored; if every block failed,
                        // the last failure is thrown and handled by the IOException retry below.
                        headers = sendBlocks(progress, missing, tmp, permit, excluded);
                        assert headers.size() > 0;
                        successfull+=headers.size();

                        // The proxy's answer becomes the next round's missing list, so partial
                        // success leads to another round for the rest.
                        missing = storePieces(pieceHash, headers);

                        // Logs when the confirmations do not outnumber what is still missing, for
                        // example 3 headers back with 4 blocks still missing.
                        if (headers.size() <= missing.length) {
                            log.info("Planned to upload " + plannedMissing + " missing pieces of " + pieceHash
                                   + ". Got back " + headers.size() + " confirmations, still missing " +  missing.length
                                   + ". Used server: " + sender);
                        }

                        // A round that stored something resets tries, so the limit below counts
                        // only back-to-back failures.
                        tries = 0;
                        continue;
                    } else {
                        // upload the whole piece over HTTP
                        HttpURLConnection con = null;
                        // Serializes HTTP posts from threads that share this uploader; the
                        // response check runs outside the lock.
                        synchronized (this) {
                            con = this.httpUploader.postPiece(pieceHash, shards, deadline, progress, this.progress);
                        }
                        this.httpUploader.checkResponse(con);
                        // Every present block of the piece is credited, before the proxy confirms
                        // them.
                        successfull+=hashes.countPresent();
                        missing = fetchBlockList(pieceHash, hashes);
                        // Blocks still missing after an HTTP upload count as a failure: the
                        // uploader is penalized and the IOException goes through the same retry
                        // handling as a block failure.
                        if(missing.length>0) {
                            this.httpUploader.penalize();
                            log.warn("still missing blocks after http upload: missing = "+ Arrays.toString(missing)+" of "+pieceHash);
                            throw new IOException("still missing blocks after http upload: missing = "+ Arrays.toString(missing)+" of "+pieceHash);
                        }

                        tries = 0;
                    }
                } catch (IOException e) {
                    // Each failure also calls progress.onComplete. On the sixth consecutive
                    // failure (tries reaches 6) a failed LimitRecord is reported and the exception
                    // is rethrown.
                    fails++;
                    progress.onComplete();
                    tries++;
                    if (tries > 5) {
                        log.info("upload of "+pieceHash+" failed, fails = "+fails);
                        ReportBatcher.submit(new LimitRecord(false, successfull, fails, AppLifecycle.getGlobalSettings().getUserName(), Time.millis() - startTime));
                        throw e;
                    }

                    log.debug("IOException: tries = " + tries);

                    // A DeadlineException waits 30 s before retrying; other IO failures wait 2 s
                    // (0.5 s in verbose mode).
                    if (e instanceof DeadlineException) {
                        Thread.sleep(30000);
                    } else {
                        Thread.sleep(Flags.verbose ? 500 : 2000);
                    }

                } catch (SignatureTypeMessage e) {
                    // This case does not increase tries, so it can repeat without limit; after the
                    // wait the missing list is fetched again.
                    log.debug(pieceHash.toString(), e);
                    Thread.sleep(Flags.verbose ? 1000 : 30000);
                    missing = fetchBlockList(pieceHash, hashes);
                }
            }

            // A success record is sent only if some blocks were credited; a piece with nothing
            // missing from the start reports nothing.
            if(successfull > 0) {
                long endTime=Time.millis();
                log.info("It took "+Formats.formatDuration(endTime - startTime)+" to upload "+pieceHash+ " to "+sender);
                ReportBatcher.submit(new LimitRecord(true, successfull, fails, AppLifecycle.getGlobalSettings().getUserName(), endTime - startTime));
            }

        } finally {
            inFlight.release(pieceHash);
        }
    }

    /**
     * Sends the missing blocks to their block servers, keeping up to 10 transfers in flight,
     * and collects the signed headers of the stored blocks.
     */
    @lombok.SneakyThrows(app.codec2.TaskAbortedException.class)
    private ArrayList<SignedHeader> sendBlocks(TaskObserver progress, byte [] missing, Block [] shards, UploadPermission permit, Set<ShardId> excluded)
            throws IOException, InterruptedException, SignatureTypeMessage {

        // Holds the most recent failure; it is thrown only if no block at all was stored.
        IOException streamClosed = null;
        ShardId keys[] = permit.getBlockKeys();

        LinkedList<BlockFetcher> fetchers = new LinkedList<BlockFetcher>();

        ArrayList<SignedHeader> result = new ArrayList<SignedHeader>();

        // Keeps up to 10 sends in flight: while fewer are pending and blocks remain, it sends the
        // next block; otherwise it waits for the oldest send, until none are left. With 12 blocks
        // missing, 10 are sent, then each finished wait frees a slot for the 11th and then the
        // 12th send.
        for (byte next = 0, curr = 0; ((fetchers.size() >= 10 || next >= missing.length))
                ? (fetchers.size() > 0) : true; ) {
            if (fetchers.size() < 10 && next < missing.length) {
                BlockFetcher fetcher = new BlockFetcher();
                fetchers.add(fetcher);

                // May hold back this send, pacing the outgoing traffic.
                throttle.accept(progress);

                // keys and missing share an index, so keys[next] is the target for block
                // missing[next].
                sender.sendPieceUpload(fetcher, keys[next], missing[next], shards[missing[next]], permit);
                next++;
                continue;
            }

            if (fetchers.size() <= 0)
                break;

            // Sends are awaited in the order they were made, so curr, which rises once per awaited
            // send, is the index in missing and keys of the block whose result this is.
            BlockFetcher fetcher = fetchers.removeFirst();

            try {
                SignedHeader bsh = fetcher.signal();
                // Each stored block adds 256 to progress.
                progress.onProgress(256L);
                progress.onComplete();

                result.add(bsh);
            } catch (BlockServerFullException e) {
                // These failures mark the bucket key as excluded, so the next requestBlockList
                // call asks for other buckets. DeadlineException and BlockHashMismatchException below do not
                // exclude it.
                streamClosed = (IOException) new IOException().initCause(e);
                log.debug("Block " + keys[curr] + " failed, " + permit.findBlockKey(missing[curr]) + ": block server is full");
                excluded.add(permit.findBlockKey(missing[curr]));
            } catch(BucketNotWritableException e) {
                streamClosed = (IOException) new IOException().initCause(e);
                log.info("Block " + keys[curr] + " failed, " + permit.findBlockKey(missing[curr]) + ": bucket not writable");
                excluded.add(permit.findBlockKey(missing[curr]));
            } catch (BucketNotFoundException e) {
                streamClosed = (IOException) new IOException().initCause(e);
                log.debug("Block " + keys[curr] + " failed, " + permit.findBlockKey(missing[curr]) + ": bucket not found");
                excluded.add(permit.findBlockKey(missing[curr]));
            } catch (UnknownBucketException e) {
                streamClosed = (IOException) new IOException().initCause(e);
                log.debug("Block " + keys[curr] + " failed, " + permit.findBlockKey(missing[curr]) + ": unknown bucket");
                excluded.add(permit.findBlockKey(missing[curr]));
            } catch (DiskIoException e) {
                streamClosed = (IOException) new IOException().initCause(e);
                log.info("Block " + keys[curr] + " failed, " + permit.findBlockKey(missing[curr]) + ": disk io exception");
                excluded.add(permit.findBlockKey(missing[curr]));
            } catch (NoBlockServerFoundException e) {
                streamClosed = (IOException) new IOException().initCause(e);
                log.debug("Block " + keys[curr] + " failed, " + permit.findBlockKey(missing[curr])
                        + ": no matching block server found: " + e.getMessage());
                excluded.add(permit.findBlockKey(missing[curr]));
            } catch (BucketInTransferException e) {
                streamClosed = (IOException) new IOException().initCause(e);
                log.debug("Block " + keys[curr] + " failed, " + permit.findBlockKey(missing[curr]) + ": bucket in transfer");
                excluded.add(permit.findBlockKey(missing[curr]));
            } catch (DeadlineException e) {
                streamClosed = e;
                log.debug("Block " + keys[curr] + " failed, " + permit.findBlockKey(missing[curr]), e);
            } catch (BlockHashMismatchException e) {
                streamClosed = (IOException) new IOException().initCause(e);
                log.debug("Block " + keys[curr] + " failed, " + permit.findBlockKey(missing[curr]), e);
            } catch (ChainedIOException e) {
                // A chained IO failure also excludes the bucket key, unlike the deadline and
                // hash-mismatch cases.
                streamClosed = e;
                log.debug("Block " + keys[curr] + " failed, " + permit.findBlockKey(missing[curr]), e);
                excluded.add(permit.findBlockKey(missing[curr]));
            }
            curr++;
        }

        // The caller relies on a non-empty result: all-failed rounds surface as the last
        // IOException, which counts as a retry in onPieceReady.
        if (result.isEmpty()) {
            assert streamClosed != null;
            if (streamClosed != null) {
                throw streamClosed;
            } else {
                throw new RuntimeException("should not occur");
            }
        }

        return result ;
    }


    /**
     * Returns the proxy's list of missing block indexes for the piece. Connection failures are
     * retried every 30 s with no limit, so this returns only with a list or on interrupt.
     */
    private byte[] fetchBlockList(PieceHash pieceHash, PieceHashes hashes) throws InterruptedException {
        while (true) {
            try {
                ByteArrayHolder blockList = new ByteArrayHolder();
                proxy.visitByteEntry(blockList, pieceHash, hashes.countPresent());
                return blockList.signal();
            } catch (ChainedIOException e) {
                log.debug("Connection problem, retrying later. " + e.toString());
                Thread.sleep(30000);
            }
        }
    }

    @Override
    public final boolean sendPiece(PieceHash pieceHash) throws InterruptedException {
        while (true) {
            try {
                BooleanHolder present = new BooleanHolder();
                proxy.visitPieceId(present, pieceHash);
                return present.signal();
            } catch (ChainedIOException e) {
                log.debug("Proxy not ready, waiting...");
                Thread.sleep(30000);
            }
        }
    }

    /**
     * A FlaggedKindMessage (error 5808) waits 5 min (1 min under the test flag), and a
     * PongMessage (5813) waits 3 min (15 s). A RemoteException becomes unchecked, so it bypasses
     * the IOException retries in onPieceReady.
     */
    private UploadPermission requestBlockList(PieceHash pieceHash, PieceSet pieceSet, Set<ShardId> excluded) throws InterruptedException {
        while (true) {
            try {
                UploadPermissionHolder holder = new UploadPermissionHolder();
                this.proxy.visitPieceSet(holder, pieceHash, pieceSet, excluded);
                // The excluded keys go with the request so that the permission can point at other
                // buckets; the result is cast to UploadPermission.
                return (UploadPermission) holder.awaitWithTimeout(0);
            } catch (FlaggedKindMessage e) {
                Thread.sleep(Flags.isTestFlagSet() ? 60000 : 300000);
            } catch (PongMessage e) {
                Thread.sleep(Flags.isTestFlagSet() ? 15000 : 180000);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reports the signed headers and returns the block indexes still missing. ChainedIOException
     * is retried after 30 s for tries 0 to 4; the sixth failure is rethrown, so there are at most
     * 6 attempts, and onPieceReady then counts it as a failed round.
     */
    private byte[] storePieces(PieceHash pieceHash, ArrayList<SignedHeader> headers) throws ChainedIOException, InterruptedException {
        for (int tries = 0; true; tries++) {
            try {
                BlobHolder data = new BlobHolder();
                proxy.visitBlocks(data, pieceHash, headers.toArray(new SignedHeader[headers.size()]));
                return data.signal();
            } catch (ChainedIOException e) {
                if(tries < 5) {
                    log.debug("Proxy not ready, waiting...");
                    Thread.sleep(30000);
                }else{
                    throw e;
                }
            }
        }
    }
}
