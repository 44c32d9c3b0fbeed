/*
 * Per-blob view of upload state, computed on demand from the UploadCache's piece entries and
 * errors. The only state it keeps is the complete flag, set once checkReady passes, and the last
 * piece count it logged.
 */
package app.blob;

import app.piece.PieceHash;
import blobs.Blob;
import blobs.Piece;
import java.io.IOException;
import java.util.Iterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.ixvatra.UploadException;

public class UploadProgress {
    private static final Logger LOG = LoggerFactory.getLogger(UploadProgress.class);
    private final Piece blobId;
    private final Blob info;
    private final UploadCache cache;
    private boolean complete;
    private int reportedPieces = 0;

    public UploadProgress(UploadCache cache, Piece blobId, Blob info) {
        this.blobId = blobId;
        this.info = info;
        this.complete = false;
        this.cache = cache;
    }

    public final Piece getBlobId() {
        return blobId;
    }

    /**
     * Sums getPieceProgress over the pieces and counts those below 4194304, logging when that
     * count changes. For example, 0, 2097152 and 4194304 return 6291456 with 2 counted. Once
     * complete, it returns getTotalBytes without asking the cache.
     */
    public final long getPendingBytes() {
        int pending = 0;
        long pendingBytes = 0;
        if (complete) {
            pendingBytes = getTotalBytes();
        } else {
            for (PieceHash piece : info.getPieces()) {
                long progress = cache.getPieceProgress(piece);
                if (progress < 4194304) {
                    ++pending;
                }
                pendingBytes += progress;
            }
        }
        if (pending != reportedPieces) {
            LOG.debug(new StringBuilder().append(pending).append(" pieces left").toString());
            reportedPieces = pending;
        }
        return pendingBytes;
    }

    /**
     * The first piece in progress returns false and the first with an error throws; if neither is
     * found, complete is set so later calls return true at once.
     */
    public final boolean checkReady() throws UploadException {
        if (!complete) {
            for (PieceHash piece : info.getPieces()) {
                if (cache.isPieceInProgress(piece)) {
                    return false;
                }
                IOException error = cache.getPieceError(piece);
                if (error != null) {
                    throw new UploadException(blobId, error);
                }
            }
            complete = true;
        }
        return true;
    }

    /**
     * 4L keeps the product a long: 1000 pieces give 4194304000, which is above Integer.MAX_VALUE.
     */
    public final long getTotalBytes() {
        return info.getPieceCount() * (4L << 20);
    }

    public final long getLength() {
        return info.getSize();
    }

    public final UploadException findError() {
        for (Iterator i = java.util.Arrays.asList(info.getPieces()).iterator(); i.hasNext(); ) {
            PieceHash idx = (PieceHash) i.next();
            IOException error = cache.getPieceError(idx);
            if (error != null) {
                return new UploadException(blobId, error);
            }
        }
        return null;
    }
}
