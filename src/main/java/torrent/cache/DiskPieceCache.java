/*
 * Disk-backed download cache that keeps a BlobStore index of blobs next to the block storage.
 * Sessions opened here record their resulting blob in the index, and piece sinks consult it. A
 * known blob gets a source built on the indexed blob; an unknown one gets a sink that adds the
 * blob once it resolves. Whole blobs stored with storePiece go into a CachingStore, which wraps
 * the base block reader and becomes the reader for every segment. Completion comes from the
 * caching store or from per-piece block counts, and size limits are passed on to the resizable
 * storage.
 */
package torrent.cache;

import app.cache.segment.LazyPieceSource;
import app.cache.segment.PieceSource;
import app.cache2.NullCache;
import app.cache2.ResizableCache;
import app.cache2.SizedCache;
import app.cache3.CachingStore;
import app.events.TaskObserver;
import app.lock.request.Signature2;
import app.ops.DeleteOp;
import app.ops.DeleterList;
import app.ops.Operation;
import app.ops.RegisterOp;
import app.ops.TypedOp;
import app.piece.PieceHash;
import app.piece.PieceVerifier;
import app.piece2.BlockReader;
import app.solrira.FileException;
import app.security.SymmetricKey;
import app.stream.StreamSource;
import blobs.Blob;
import blobs.BlobId;
import blobs.BlobStore;
import blobs.Piece;
import block.driver.BlockSender;
import flags.Flags;
import net.talletra.ChannelDispatcher;
import settings.CacheSettings;
import stream.transfer.DigestSource;
import stream.transfer.StreamParser;

import java.io.File;
import java.io.IOException;

public class DiskPieceCache extends BasePieceCache implements DownloadCache {
	BlobStore fileIndex;

	private CachingStore diskCache;

	public DiskPieceCache(CacheSettings settings, ChannelDispatcher dispatcher, BlockSender sender, File root, long maxSize) throws IOException, InterruptedException, FileException {
		// Slow mode gets a NullCache as backend; otherwise the backend is a SizedCache named
		// DownCache under the root, bounded by maxSize.
		super(Flags.slowMode ? new NullCache() : new SizedCache(log, root, "DownCache", maxSize), settings, dispatcher, sender);

		this.fileIndex = new BlobStore(root);

		// super.getWriteCache() bypasses the override below and returns the base reader, which the
		// caching store wraps. From here on, getWriteCache returns the caching store.
		this.diskCache = new CachingStore(root, (ResizableCache)super.getStorage(), super.getWriteCache());
	}

	@Override
	protected final BlockReader getWriteCache() {
		return this.diskCache;
	}

	@Override
	public final void storePiece(BlobId blobId, SymmetricKey key, File content) {
		this.diskCache.put(blobId, content, key);
	}

	@Override
	public final StreamParser openSession(TaskObserver http, StreamSource visitor, DigestSource tracker, boolean fullFile) throws IOException, InterruptedException {
		// A full-file session goes through DiskCacheDelegate, which also stores each piece's
		// blocks in the download storage; otherwise pieces go straight to the uploader.
		return openSession(http, visitor, fullFile ? new DiskCacheDelegate(this) : this.manager, tracker);
	}

	@Override
	protected final StreamParser openSession(TaskObserver http, StreamSource visitor,
			PieceVerifier delegate, DigestSource tracker) throws IOException, InterruptedException {
		StreamParser session = super.openSession(http, visitor, delegate, tracker);

		// Indexing the result lets later createPieceSink and getCompletion calls find this blob by
		// its id.
		this.fileIndex.put(session.getResult().getId(), session.getResult());

		return session;
	}

	@Override
	protected final PieceSource createPieceSink(Piece info) {
		Blob file = this.fileIndex.get(info.getBlobId());

		// An unindexed blob gets a sink that writes the blob into the index when setResolved runs,
		// so the next sink for that id takes the else branch.
		if (file == null) {
			return new CompletionNotifyingSink(DiskPieceCache.this, this.writer, this.source, info, info);
		} else {
			return new LazyPieceSource(this.writer, this.source, info, file);
		}
	}

	protected final ResizableCache getDownloadStorage() {
		return (ResizableCache)super.getStorage();
	}

	@Override
	public void close() {
		// Teardown order is the base storage, then the index's cache, then the caching store.
		super.close();

		this.fileIndex.cache.close();

		this.diskCache.clear();
	}

	protected final Blob findIndexEntry(BlobId fileId) {
		return this.fileIndex.get(fileId);
	}

	@Override
	public final double getCompletion(BlobId file) {
		// A whole blob held in the caching store counts as complete without any look at blocks.
		if (this.diskCache.contains(file)) {
			return 1.0;
		}

		Blob info = this.fileIndex.get(file);

		if (info != null) {
			try {
				int totalBlocks = 0;
				int downloadedBlocks = 0;

				ResizableCache downloadStorage = (ResizableCache)super.getStorage();

				for (PieceHash piece : info.getPieces()) {
					// Each piece is counted as 32 blocks. For example, three pieces holding 32, 16
					// and 0 blocks give 48 / 96 = 0.5.
					int blocksPerPiece = 32;

					totalBlocks += blocksPerPiece;

					downloadedBlocks += downloadStorage.countBlocks(piece);
				}

				// With no pieces there is nothing to divide by, so 0 is reported.
				if (totalBlocks == 0) {
					return 0;
				}

				// The cast to double keeps this from being integer division, which would give 0
				// for anything short of complete.
				return downloadedBlocks / (double) totalBlocks;
			} catch (IOException e) {
				// A read failure is logged and falls through to a completion of 0.
				log.error("", e);
			}
		}

		// A blob that is neither in the caching store nor in the index reports 0.
		return 0;
	}

	@Override
	public final long getCacheSize() {
		return ((ResizableCache)super.getStorage()).getMaxSize();
	}

	@Override
	public final void cleanup() {
		((ResizableCache)super.getStorage()).close();
	}

	@Override
	public final void setMaxSize(long size) {
		((ResizableCache)super.getStorage()).setMaxSize(size);
	}

	@Override
	public final long getSpaceUsed() {
		return ((ResizableCache)super.getStorage()).size();
	}

	@Override
	public Operation createSender(Piece info, DeleterList deletes, byte expirationType, Signature2 proofs) {
		return new RegisterOp(info, deletes, expirationType, proofs);
	}

	@Override
	public final Operation createSeedSender(Piece info, byte expirationType, Signature2 proofs) {
		return new TypedOp(info, expirationType, proofs);
	}

	/**
	 * The op must be a DeleteOp, such as the one createSender(Piece, Signature2) returns; any
	 * other type throws ClassCastException.
	 */
	public final void createSender(Operation op, Signature2 proofs) {
		((DeleteOp)op).setProofs(proofs);
	}
}
