/*
 * Serves single blocks. It first resolves the piece's blob, then looks the block up in a cache
 * backend keyed by piece hash and in-piece position, and downloads it only on a miss. Downloaded
 * blocks are written back to the cache, flagged urgent when the request priority is urgent.
 * Downloads for the same blob key share one downloader taken from a small LRU map under a lock.
 * All work runs on the calling thread, and the returned future is completed or failed before
 * readBlock returns.
 */
package app.piece2;

import app.block.Block;
import request.BlobFutureAdapter;
import app.cache.segment.PieceSource;
import app.cache2.CacheBackend;
import app.cache2.CacheKey;
import app.codec2.LruCache;
import app.piece.PieceHash;
import async.Future2;
import blobs.Blob;
import blobs.Piece;
import java.io.IOException;
import java.util.Map;
import rpc.errors.RemoteException;

public final class CachedBlockReader implements BlockReader {

	/**
	 * The LRU map is created with a size of 5; lockFor makes a new downloader whenever a key is
	 * absent.
	 */
	private final Map<Piece, BlockHttpDownloader> locks = new LruCache<>(5);
	private final CacheBackend cache;

	public CachedBlockReader(CacheBackend cache) {
		this.cache = cache;
	}

	@Override
	public final Future2<Block, IOException> readBlock(final PieceSource ref, final int block, final Priority priority) {
		// Blocks are grouped 32 per piece: block 70 falls in piece 2 at position 6.
		final int pieceBlock = block / 32;
		final Future2<Block, IOException> future = new Future2<>();
		Blob data;
		try {
			data = fetchPieceData(ref, pieceBlock);
			final PieceHash pieceHash = data.getPiece(pieceBlock);
			final byte blockIndex = (byte) (block % 32);
			final CacheKey cacheKey = new CacheKey(pieceHash, blockIndex);

			// A cache read failure is treated as a miss and falls through to the download.
			try {
				final Block cached = cache.get(cacheKey);
				if (cached != null) {
					future.complete(cached);
					return future;
				}
			} catch (final IOException ignore) {
			}

			final BlockHttpDownloader downloader = lockFor(ref.getBlobKey());
			try {
				// The downloader gets the absolute block number, not the in-piece position.
				final Block downloaded = downloader.downloadBlock(block);
				try {
					// A failed cache write does not fail the read; the downloaded block is still
					// returned.
					cache.put(cacheKey, downloaded, priority.isUrgent());
				} catch (IOException ignore) {
				}
				future.complete(downloaded);
			} catch (IOException e1) {
				future.fail(e1);
				return future;
			}
		} catch (IOException e) {
			future.fail(e);
			return future;
		}
		return future;
	}

	/**
	 * Uses the already resolved blob when there is one. Otherwise it requests the piece and blocks
	 * until the adapter yields a result, wrapping interruption and remote errors as IOException.
	 */
	private static Blob fetchPieceData(final PieceSource ref, final int block) throws IOException {
		Blob data = ref.getResolved();
		if (data == null) {
			final BlobFutureAdapter blobFutureAdapter = new BlobFutureAdapter();
			ref.requestPiece(blobFutureAdapter, block);
			try {
				data = (Blob) blobFutureAdapter.awaitResult();
			} catch (InterruptedException e) {
				// Restores the interrupt flag before converting, so callers further up can still
				// see the interruption.
				Thread.currentThread().interrupt();
				throw (IOException) new IOException().initCause(e);
			} catch (RemoteException e) {
				throw (IOException) new IOException().initCause(e);
			}
		}
		return data;
	}

	private BlockHttpDownloader lockFor(final Piece piece) {
		// Locking the map makes lookup and insert one step, so concurrent reads of the same blob
		// get the same downloader.
		synchronized (locks) {
			BlockHttpDownloader lock = locks.get(piece);
			if (lock == null) {
				lock = new BlockHttpDownloader(piece);
				locks.put(piece, lock);
			}
			return lock;
		}
	}
}
