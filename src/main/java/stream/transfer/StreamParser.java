/*
 * Reads a stream piece by piece, hands each piece to a PieceVerifier and builds a Blob from the
 * piece hashes and the total byte count. With a DigestSource it also collects each piece's key
 * into a DigestState and exposes the resulting checksum; without one, it reads plain blocks and
 * leaves the checksum null. An optional ProgressTracker advances by each piece's size. The
 * SyncReference created here is shared with the verifier and can be filled later through
 * setReference.
 */
package stream.transfer;

import app.events.NoOpListener;
import app.events.TaskObserver;
import app.piece.BlockReader;
import app.piece.PieceHash;
import app.piece.PieceHashes;
import app.piece.PieceReader;
import app.piece.PieceVerifier;
import app.security.SymmetricKey;
import app.stream.StreamSource;
import app.stream.UnnamedStream;
import blobs.Blob;
import blobs.BlobId;
import blobs.Piece;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StreamParser {
    private BlobId fileStats;
    private SyncReference resultHolder;
    private SymmetricKey checksum;
    private Blob result;

    public StreamParser(InputStream paramInputStream, PieceVerifier paramPieceVerifier, DigestSource paramDigestSource) throws IOException, InterruptedException {
        // Entry point with no observer and no progress tracker; the raw stream is wrapped in an
        // UnnamedStream.
        this(null, null, new UnnamedStream(paramInputStream), paramPieceVerifier, paramDigestSource);
    }

    public StreamParser(TaskObserver paramTaskObserver, ProgressTracker paramProgressTracker, PieceVerifier paramPieceVerifier, DigestSource paramDigestSource) throws IOException, InterruptedException {
        this(paramTaskObserver, paramProgressTracker, paramProgressTracker.getSource(), paramPieceVerifier, paramDigestSource);
    }

    /**
     * Lets the checked TaskAbortedException leave the constructor without a throws clause.
     */
    @lombok.SneakyThrows(app.codec2.TaskAbortedException.class)
    private StreamParser(TaskObserver paramTaskObserver, ProgressTracker paramProgressTracker, StreamSource paramStreamSource, PieceVerifier paramPieceVerifier, DigestSource paramDigestSource) throws IOException, InterruptedException {
        DigestState localDigestState;
        ArrayList localArrayList = new ArrayList();
        // The declared length is read once, up front, and passed to the verifier with every piece.
        long l = paramStreamSource.getLength();
        if (paramDigestSource == null) {
            localDigestState = null;
        } else {
            localDigestState = paramDigestSource.createState();
        }
        resultHolder = new SyncReference();
        InputStream localInputStream = paramStreamSource.openStream();
        // A one-element array that is passed to each reader so the reader can clear it when no
        // more pieces follow; the loop also ends on an EOFException.
        boolean[] arrayOfBoolean = {true};
        long currentTime = 0L;
        try {
            while (arrayOfBoolean[0]) {
                if (paramTaskObserver != null) {
                    paramTaskObserver.onComplete();
                }
                boolean bool = paramDigestSource != null;
                // The casts below treat either reader as a BlockReader; only a PieceReader
                // supplies the header key.
                Object localObject = bool ? new PieceReader(localInputStream, arrayOfBoolean, paramDigestSource) : new BlockReader(localInputStream, arrayOfBoolean);
                currentTime += ((BlockReader) localObject).getTotalBytes();
                assert currentTime <= 107374182400L : paramStreamSource;
                if (paramProgressTracker != null) {
                    paramProgressTracker.addBytes(((BlockReader) localObject).getTotalBytes());
                }
                PieceHashes localPieceHashes = ((BlockReader) localObject).getPieces();
                PieceHash localPieceHash = localPieceHashes.getKey();
                // Without an observer the verifier receives a NoOpListener instead of null.
                paramPieceVerifier.onPieceReady(paramTaskObserver == null ? new NoOpListener() : paramTaskObserver, resultHolder, localPieceHash, localPieceHashes, ((BlockReader) localObject).getBlocks(), l);
                localArrayList.add(localPieceHash);
                // Each header key is kept in order and its bytes are fed into the running digest,
                // so the checksum depends on both the keys and their order.
                if ((localDigestState != null) && (bool)) {
                    SymmetricKey localSymmetricKey = ((PieceReader) localObject).getHeader();
                    localDigestState.chunks.add(localSymmetricKey);
                    localDigestState.buffer.update(localSymmetricKey.getKeyBytes());
                }
            }
        } catch (EOFException localEOFException) {
            // end of stream reached
        } finally {
            // Closes the source even when reading or verification throws.
            paramStreamSource.close();
        }
        assert (!arrayOfBoolean[0]);
        if (localDigestState != null) {
            checksum = localDigestState.getDigest();
            // The Blob receives the piece hashes in stream order, the wrapped chunk keys when
            // digesting, and the summed byte count.
            result = new Blob((PieceHash[]) localArrayList.toArray(new PieceHash[localArrayList.size()]), localDigestState.getChunks(), currentTime);
        } else {
            result = new Blob((PieceHash[]) localArrayList.toArray(new PieceHash[localArrayList.size()]), currentTime);
        }
    }

    public final Blob getResult() {
        return result;
    }

    public final BlobId getFileStats() {
        if (fileStats == null) {
            fileStats = result.getId();
        }
        return fileStats;
    }

    public final SymmetricKey getChecksum() {
        return checksum;
    }

    /**
     * Fills the holder that the verifier already received; SyncReference asserts that this happens
     * at most once.
     */
    public final void setReference(Piece paramPiece) {
        resultHolder.setReference(paramPiece);
    }
}
