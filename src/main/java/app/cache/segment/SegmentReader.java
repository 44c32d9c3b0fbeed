/*
 * Reads byte ranges of a blob in fixed blocks of 131,072 bytes, fetching each block through a
 * BlockReader. When an encryption key is set, it decodes each block with a per-piece key derived
 * from the resolved blob. A one-entry weak cache keeps the last block, so repeated reads inside
 * one block skip the fetch. Each call copies at most up to the end of the current block and
 * returns the number of bytes copied, or -1 at or past the end of the data.
 */
package app.cache.segment;

import app.block.Block;
import app.piece2.BlockReader;
import app.piece2.Priority;
import app.security.SymmetricKey;
import blobs.Blob;
import sys.Time;

public class SegmentReader {
    private final PieceSource source;
    private final BlockReader fetcher;
    private final WeakSegmentCache segmentCache;
    private final SymmetricKey encryptionKey;
    private final long totalSize;
    private final long expiry;

    public SegmentReader(PieceSource source, BlockReader fetcher, SymmetricKey encryptionKey, long totalSize) {
        this.encryptionKey = encryptionKey;
        this.source = source;
        this.fetcher = fetcher;
        this.totalSize = totalSize;

        // expires twelve hours after creation
        this.expiry = Time.millis() + 1000*60*60*12;
        this.segmentCache = new WeakSegmentCache();

    }

    public final boolean isExpired() { return Time.millis() > this.expiry; }

    public final int read(long position, byte[] outputBuffer, int offset, int length, Priority priority, long timeout) {
        int res;
        assert (position >= 0);
        assert (length >= 0);
        assert (offset >= 0);
        assert (offset +length <= outputBuffer.length);

        // Reading at or past the end returns -1 without touching the output buffer.
        if (position >= totalSize) {
            res = -1;
        } else {
            // Example: position 5,000,000 gives block 5,000,000 / 131,072 = 38, piece 38 / 32 = 1,
            // and block 38 % 32 = 6 within that piece.
            int blockIndex =  (int) (position / (1024 * 128));
            int pieceIndex = blockIndex / 32;  //Java "/" rounds down for integer arguments
            byte blockIndexInPiece = (byte) (blockIndex % 32);

            final boolean hasKey = this.hasEncryptionKey();
            // The cache lookup includes whether a key is set, so decoded and raw copies of the
            // same block index are not mixed up.
            Block block = segmentCache.getCached(blockIndex, hasKey);
            if (block == null) {
                block = this.fetcher.readBlock(source, blockIndex, priority).get(timeout);

                // Decoding reads source.getResolved(), so a blob must already be resolved by the
                // time the fetched block is decoded.
                if (hasKey) {
                    // Transform the block with the piece key derived from the resolved blob
                    Blob blob = source.getResolved();
                    assert (blob.hasSignatures()) : source.getBlobKey();

                    block = block.decode(blob.transformPiece(this.encryptionKey, pieceIndex), blockIndexInPiece);
                }

                segmentCache.put(block, blockIndex, hasKey);
            }

            int offsetInBlock = (int) (position % (1024 * 128));
            // The copy length is clipped to the rest of the block, the requested length and the
            // remaining data; for example, offset 131,000 in a block leaves at most 72 bytes.
            int blen = 1024 * 128 - offsetInBlock;
            blen = Math.min(length, blen);
            if (blen + position > this.totalSize) blen = (int) (this.totalSize - position);
            System.arraycopy(block.getData(), offsetInBlock, outputBuffer, offset, blen);

            res = blen;
        }
        return res;
    }

    public final boolean hasEncryptionKey() {
        return this.encryptionKey != null;
    }
}
