package com.lanladex.roof.fileio.cache;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.fileio.IFileIO;
import com.lanladex.roof.fileio.exceptions.EndOfFileException;

import java.nio.ByteBuffer;

import collections.IntKeyMap;

final class BlockCache extends AbstractCache {
	/** Cached buffers. */
	private IntKeyMap<PooledBuffer> cache = new IntKeyMap<PooledBuffer>();
	private final BufferRing pool;

	BlockCache(final IFileIO fileIO, final String name, final BufferRing pool) {
		super(fileIO, name);
		this.pool = pool;
	}

	/**
	 * Loads a block into a pooled buffer and puts the result into the cache.
	 * 
	 * @param blockIndex
	 *            Block index.
	 * @param handle
	 *            File handle.
	 * @param mode
	 *            Given mode.
	 * @return a locked pooled buffer holding the block. The caller must unlock it.
	 * @throws RoofException
	 *             On read error, as well if no bytes are present at the start of the block.
	 */
	private PooledBuffer loadBlock(final int blockIndex, final int handle, final int mode) throws RoofException {
		// A hit counts only if the entry passes isExpired and still owns its buffer; it is
		// returned locked.
		PooledBuffer block = cache.get(blockIndex);
		if (block != null && block.isExpired()) {
			block.lock();
			if (block.getBuffer() != null) {
				// cached block is still attached: return it locked
				return block;
			}
			block.unlock();
		}
		// block not found, expired or detached: need to acquire
		boolean unlocked = false;
		try {
			block = pool.acquire();
			unlocked = false;
			block.lock();
			if (block.getBuffer() == null) {
				// buffer was detached concurrently: release and try again
				block.unlock();
				unlocked = true;
				block = loadBlock(blockIndex, handle, mode);
			} else {
				// block is ours
				final ByteBuffer bb = block.getBuffer();
				bb.clear();
				try {
					while (bb.hasRemaining()) {
						// Reads until the block is full, each call at the file offset of the
						// block's next unfilled byte.
						fileIO.read(handle, blockIndex * AbstractCache.maxReadSize + bb.position(), bb.remaining(), mode, bb);
					}
				} catch (final EndOfFileException e) {
					// A short final block is kept; only an empty block fails.
					if (bb.position() == 0) {
						throw e;
					}
				}
				// The limit now marks how many bytes the block holds.
				bb.flip();
				cache.put(blockIndex, block);
			}
			return block;
		} catch (final Throwable e) {
			if (! unlocked) {
				block.unlock();
			}
			throw e;
		}
	}

	/**
	 * Copies length bytes from position, block by block. With 4096-byte blocks, position 10000
	 * starts at block 2, offset 1808. It stops early at end of file and fails only if nothing was
	 * copied.
	 */
	public final synchronized ByteBuffer readBlocks(final int handle, final long position, final int length, final int mode, final ByteBuffer buffer) throws RoofException {
		int blockIndex = (int) (position / AbstractCache.maxReadSize);
		int offset = (int) (position % AbstractCache.maxReadSize);
		int remaining = length;
		while (remaining > 0) {
			try {
				synchronized (cache) {
					final PooledBuffer block = loadBlock(blockIndex, handle, mode);
					try {
						final ByteBuffer bbblock = block.getBuffer();
						bbblock.position(offset);
						final int toRead;
						if (remaining < (toRead = bbblock.remaining())) {
							// limit block to remaining
							final int oldLimit = bbblock.limit();
							bbblock.limit(bbblock.position() + remaining);
							buffer.put(block.getBuffer());
							// restore limit
							bbblock.limit(oldLimit);
							return buffer;
						} else if (toRead <= 0) {
							if (remaining == length) {
								throw new EndOfFileException();
							}
							break;
						}
						buffer.put(block.getBuffer());
						remaining -= toRead;
						// set up for next iteration
						++blockIndex;
						offset = 0;
					} finally {
						block.unlock();
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				throw e;
			} catch (final EndOfFileException e) {
				if (remaining == length) {
					throw e;
				}
				break;
			}
		}
		return buffer;
	}

	public final synchronized void writeBlocks(final int handle, final long position, final ByteBuffer buffer) throws RoofException {
		// Writes and truncation clear every cached block first, so later reads reload from the
		// file.
		invalidateAll();
		fileIO.write(handle, position, buffer);
	}

	public final synchronized void truncateBlocks(final int handle, final long size) throws RoofException {
		invalidateAll();
		fileIO.truncate(handle, size);
	}

	@Override
	public final void invalidateAll() {
		// Same monitor readBlocks holds, so clearing never interleaves with a lookup there.
		synchronized (cache) {
			cache.clear();
		}
	}
}
