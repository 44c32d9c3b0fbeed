/*
 * Tracks which pieces each blob upload waits on and turns piece outcomes into listener events. A
 * piece goes from clearPiece (placeholder) to startPiece (real store request), then ends with
 * release or failPiece; each of these forced updates rechecks every blob mapped to the piece.
 * Listener calls are wrapped in Runnable tasks and handed to the notifier executor. All state is
 * guarded by this object's monitor.
 */
package app.blob;

import app.collections.MultiValueMap;
import app.piece.PieceHash;
import async.SerialExecutor;
import blobs.Blob;
import blobs.BlobId;
import blobs.Piece;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.ixvatra.UploadException;
import pieces.transfer.PieceStoreRequest;
import upload.UploadToken;

public class UploadCache {
    private static final Logger LOG = LoggerFactory.getLogger(UploadCache.class);
    private static final boolean assertionsDisabled = !UploadCache.class.desiredAssertionStatus();
    // marks a piece that is queued but has no store request yet
    private static final PieceStoreRequest PLACEHOLDER = new PieceStoreRequest(null, null, 0L);

    /**
     * Blobs waiting on each piece; addUpload fills it only for pieces already known.
     */
    private final MultiValueMap<PieceHash, Piece> pieceToBlob;
    /**
     * Last error per piece; it stays until clearPiece or release removes it, and reset keeps it.
     */
    private final HashMap<PieceHash, IOException> pieceErrors;
    /**
     * Holds a piece's store request, or PLACEHOLDER while it is queued; having any entry means the
     * piece is in progress.
     */
    private final HashMap<PieceHash, PieceStoreRequest> pieceEntries;
    private final HashMap<Piece, UploadProgress> uploads;
    private final File directory;
    private final SerialExecutor notifier;
    private UploadToken store;
    private UploadListener listener;

    public UploadCache(File file) throws IOException {
        directory = file;
        uploads = new HashMap();
        pieceToBlob = new MultiValueMap();
        pieceEntries = new HashMap();
        pieceErrors = new HashMap();
        listener = null;
        notifier = new SerialExecutor("BlobNotifier");
        try {
            store = new UploadToken(file, false);
        } catch (FileNotFoundException ignored) {
            // file not found, keep store as null until it is created
        }
    }

    /**
     * Replays each tracked upload as started, from a snapshot taken under the lock.
     */
    public final synchronized void setListener(UploadListener listener) {
        this.listener = listener;
        ArrayList uploadsList = new ArrayList(uploads.entrySet());
        dispatch(listener, new EntriesNotifyTask(this, uploadsList, listener));
    }

    public final synchronized boolean isStoreOpen() {
        return store != null;
    }

    /**
     * Creates the token on demand when the constructor's attempt threw FileNotFoundException;
     * later calls return the same token.
     */
    public final synchronized UploadToken openStore() throws IOException {
        if (store == null) {
            store = new UploadToken(directory, true);
        }
        return store;
    }

    /**
     * Does not replace a real store request: if startPiece already put entry E, E is put back. Any
     * recorded error is dropped either way.
     */
    public final synchronized void clearPiece(PieceHash piece) {
        PieceStoreRequest previousEntry = pieceEntries.put(piece, PLACEHOLDER);
        if (previousEntry != PLACEHOLDER && previousEntry != null) {
            pieceEntries.put(piece, previousEntry);
        }
        pieceErrors.remove(piece);
    }

    /**
     * The first call after clearPiece replaces the placeholder. If a real entry R is present, R
     * stays in the map and the new entry is returned with next pointing at R.
     */
    public final synchronized PieceStoreRequest startPiece(PieceHash piece, long numBytes) {
        PieceStoreRequest entry = new PieceStoreRequest(this, piece, numBytes);
        PieceStoreRequest previousEntry = pieceEntries.put(piece, entry);
        if (previousEntry != PLACEHOLDER && previousEntry != null) {
            pieceEntries.put(piece, previousEntry);
            entry.next = previousEntry;
        }
        return entry;
    }

    public final synchronized void flush() {
    }

    /**
     * The entries go before each known piece is force-settled, so every blob waiting on it
     * finishes or fails.
     */
    public final synchronized void releaseAll() {
        ArrayList<PieceHash> pieces = new ArrayList<PieceHash>(pieceEntries.keySet());
        pieceEntries.clear();
        for (PieceHash piece : pieces) {
            updatePiece(piece, true);
            pieceToBlob.removeAll(piece);
        }
        pieceEntries.clear();
        if (pieceEntries.isEmpty() && pieceErrors.isEmpty() && !assertionsDisabled && !pieceToBlob.isEmpty()) {
            throw new AssertionError();
        }
    }

    /**
     * Entry and error are removed before the forced update, so checkReady treats the piece as
     * done; then the blob mapping is dropped.
     */
    public final synchronized void release(PieceHash piece) {
        pieceEntries.remove(piece);
        pieceErrors.remove(piece);
        updatePiece(piece, true);
        pieceToBlob.removeAll(piece);
        if (pieceEntries.isEmpty() && pieceErrors.isEmpty() && !assertionsDisabled && !pieceToBlob.isEmpty()) {
            throw new AssertionError();
        }
    }

    private synchronized void updatePiece(PieceHash pieceId, boolean force) {
        for (final Piece blobId : pieceToBlob.get(pieceId)) {
            final UploadProgress upload = uploads.get(blobId);
            completeUpload(force, blobId, upload);
        }
    }

    /**
     * The caller must hold the monitor, as updatePiece and reset do. If unforced or not ready, a
     * StartUploadTask is queued and the upload stays. If ready, it is removed and a
     * RemoveUploadTask queued. If checkReady throws, it is removed and a FailUploadTask carries
     * the error.
     */
    private void completeUpload(final boolean force, final Piece blobId, final UploadProgress upload) {
        if (upload == null) {
            return;
        }

        boolean progress = false;
        final UploadListener currentListener = this.listener;
        UploadException exception = null;

        try {
            if (!force || !upload.checkReady()) {
                dispatch(currentListener, new StartUploadTask(this, currentListener, blobId, upload));
                return;
            }
            progress = true;
            uploads.remove(blobId);
        } catch (UploadException e) {
            uploads.remove(blobId);
            exception = e;
        }

        if (exception != null) {
            final UploadException error = exception;
            dispatch(currentListener, new FailUploadTask(this, currentListener, blobId, upload, error));
        } else if (progress) {
            dispatch(currentListener, new RemoveUploadTask(this, currentListener, blobId, upload));
        }
    }

    /**
     * Tasks are dropped when no listener is set; setListener later replays only uploads still
     * tracked.
     */
    private void dispatch(UploadListener currentListener, Runnable runnable) {
        if (currentListener != null) {
            notifier.execute(runnable);
        }
    }

    /**
     * Unlike release, this keeps the blob mapping and records the error before the forced update.
     */
    public final synchronized void failPiece(PieceHash piece, IOException error) {
        pieceEntries.remove(piece);
        pieceErrors.put(piece, error);
        updatePiece(piece, true);
    }

    /**
     * Unforced recheck, only for pieces that still have an entry; it queues a StartUploadTask for
     * each waiting blob and removes none.
     */
    public final synchronized void reopenPiece(PieceHash piece) {
        if (pieceEntries.containsKey(piece)) {
            updatePiece(piece, false);
        }
    }

    /**
     * Only pieces with an entry or an error are mapped to the blob; if there are none, the upload
     * is not stored and no event is sent.
     */
    public final synchronized void addUpload(final Piece blobId, final Blob info) {
        UploadProgress upload = uploads.get(blobId);
        if (upload != null) {
            return;
        }

        LOG.debug(new StringBuilder("creating upload: number of pieces: ").append(info.getPieceCount()).toString());
        upload = new UploadProgress(this, blobId, info);

        boolean hasPiece = false;
        Iterator piecesIter = java.util.Arrays.asList(info.getPieces()).iterator();
        while (piecesIter.hasNext()) {
            PieceHash pieceId = (PieceHash)piecesIter.next();
            if (isPieceKnown(pieceId)) {
                hasPiece = true;
                pieceToBlob.put(pieceId, blobId);
            }
        }
        if (hasPiece) {
            uploads.put(blobId, upload);
            final UploadListener currentListener = this.listener;
            dispatch(currentListener, new AddUploadTask(this, currentListener, blobId, upload));
        }
    }

    /**
     * Returns bytes done out of 4194304 per piece. A placeholder gives 0. For percent p < 100 it
     * uses max(p - 1, 0) * 4194304 / 100, so p = 51 gives 2097152, and p >= 100 gives the full
     * piece. With no entry, a failed piece gives 0 and any other the full piece.
     */
    public final synchronized long getPieceProgress(PieceHash piece) {
        long progressBytes;
        PieceStoreRequest progress = pieceEntries.get(piece);
        if (progress == PLACEHOLDER) {
            progressBytes = 0;
        } else if (progress != null) {
            long pct = progress.getPercent();
            if (pct >= 100) {
                progressBytes = 4 << 20;
            } else {
                pct = Math.max(pct - 1, 0);
                progressBytes = pct * (4 << 20) / 100;
                if (!assertionsDisabled && progressBytes > 4 << 20) {
                    throw new AssertionError(new StringBuilder().append("progress: ").append(progressBytes).append(" piece size: ").append(4 << 20).toString());
                }
            }
        } else {
            progressBytes = pieceErrors.containsKey(piece) ? 0 : 4 << 20;
        }
        return progressBytes;
    }

    private synchronized boolean isPieceKnown(PieceHash piece) {
        return isPieceInProgress(piece) || pieceErrors.containsKey(piece);
    }

    public final synchronized boolean isPieceInProgress(PieceHash piece) {
        return pieceEntries.containsKey(piece);
    }

    public final synchronized IOException getPieceError(PieceHash piece) {
        return pieceErrors.get(piece);
    }

    public final synchronized boolean isUploading(Piece blobId) {
        return uploads.containsKey(blobId);
    }

    public final synchronized boolean hasUploadFor(BlobId blobHash) {
        boolean result = false;
        for (Iterator i = uploads.keySet().iterator(); i.hasNext(); ) {
            Piece idx = (Piece) i.next();
            if (idx.getBlobId().equals(blobHash)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Force-completes each upload from a copy of the values, since completeUpload removes entries
     * from uploads. Errors are kept, so uploads with a failed piece fail and the rest finish.
     */
    public final synchronized void reset() {
        pieceEntries.clear();
        pieceToBlob.clear();
        ArrayList uploadList = new ArrayList(uploads.values());
        Iterator i = uploadList.iterator();
        for (; i.hasNext(); ) {
            final UploadProgress upload = (UploadProgress)i.next();
            final Piece blobId = upload.getBlobId();
            completeUpload(true, blobId, upload);
        }
    }
}
