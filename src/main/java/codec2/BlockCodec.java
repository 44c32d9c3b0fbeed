/*
 * Rebuilds missing erasure-coded blocks of a piece and returns a piece set that also holds digests
 * for the extra blocks. extendBlocks picks the listed indices whose block is null and gives each a
 * fresh 131072-byte buffer. It then has the shared static ErasureCoder encode them from the first
 * pieceHashes.getSize() blocks and records a digest for each filled block from index 32 upward.
 * Last, it calls verifyBlocks, which passes a mix of extra and original blocks through
 * decodeBlocks and checks each result against the piece hashes. These checks are assert
 * statements, so they run only when assertions are enabled.
 */
package codec2;

import app.block.Block;
import app.block.Digest;
import app.piece.PieceHashes;
import app.piece.PieceSet;
import app.util.Shard;
import fec.ErasureCoder;

public class BlockCodec {

    private static final ErasureCoder decoder = new ErasureCoder();

    /**
     * Entries 0 to getSize()-1 of blocks must be non-null, because they are the encoding source.
     * If every listed index already holds a block, the pieceSet passed in is returned as is.
     */
    public static PieceSet extendBlocks(PieceSet pieceSet, Block[] blocks, byte[] missing) {
        int missingCount = 0;
        int extraBlocks = 0;
        for (byte missingThisOne : missing) {
            if (blocks[missingThisOne] == null) {
                missingCount += 1;
            }
            // extraBlocks ends as one past the largest listed index, whether that block was
            // missing or not. For example, missing {3, 40} gives 41.
            extraBlocks = Math.max(missingThisOne + 1, extraBlocks);
        }

        if (missingCount > 0) {
            PieceHashes pieceHashes = pieceSet.getPieceHashes();
            Digest[] extraHashes = pieceSet.getExtraHashes();
            // blocks from index 32 on are extra blocks, their hashes are kept in extraHashes
            int extraHashCount = extraBlocks - 32;
            // For example, extraBlocks 41 gives 9 slots. If the existing array is shorter, it is
            // grown and its digests keep their positions; a value of 32 or less gives zero or
            // fewer slots and takes the clone branch.
            if (extraHashCount > extraHashes.length) {
                Digest[] newExtraHashes = new Digest[extraHashCount];
                System.arraycopy(extraHashes, 0, newExtraHashes, 0, extraHashes.length);
                extraHashes = newExtraHashes;
            } else {
                // Cloning makes the digest writes below go into a separate array from the one
                // getExtraHashes returned.
                extraHashes = extraHashes.clone();
            }

            int[] wanted = new int[missingCount];
            // The first getSize() blocks become the source shards. A null among them fails here at
            // getData.
            Shard[] piece = new Shard[pieceHashes.getSize()];
            for (int i = 0; i < piece.length; i++) {
                byte[] data = blocks[i].getData();
                piece[i] = new Shard(data);
            }
            Shard[] targetRow = new Shard[wanted.length];
            int nextMissing = 0;
            // This second pass fills wanted and targetRow in the same order, so targetRow[k] is
            // the output buffer for block wanted[k]. The new Block and its Shard are given the
            // same freshly allocated array.
            for (byte target : missing) {
                if (blocks[target] == null) {
                    wanted[nextMissing] = target;
                    byte[] data = new byte[131072];
                    blocks[target] = new Block(data);
                    targetRow[nextMissing] = new Shard(data);
                    nextMissing++;
                }
            }
            decoder.encode(piece, targetRow, wanted);

            // Index i maps to extraHashes[i - 32]. An empty slot receives the block's digest, and
            // a slot that is already set is asserted to match it.
            for (byte i = 32; i < blocks.length; i++) {
                if (blocks[i] != null) {
                    byte xi = (byte) (i - 32);
                    if (extraHashes[xi] == null) {
                        extraHashes[xi] = blocks[i].digest();
                        assert (!extraHashes[xi].equals(PieceSet.EMPTY_HASH));
                    } else {
                        assert (extraHashes[xi].equals(blocks[i].digest()));
                    }
                }
            }
            verifyBlocks(pieceHashes, blocks, missing);
            pieceSet = new PieceSet(pieceHashes, extraHashes);
        }
        return pieceSet;
    }

    /**
     * Builds a 32-entry decode set: listed indices of 32 or more go first, then the remaining
     * positions hold their own block. For example, missing {33, 35} gives wanted {33, 35, 2, 3,
     * ..., 31}, so blocks 0 and 1 must be rebuilt from the extras and then match their hashes.
     */
    private static void verifyBlocks(PieceHashes pieceHashes, Block[] blocks, byte[] missing) {
        Block[] decodedBlocks = new Block[32];
        int[] wanted = new int[decodedBlocks.length];
        int i = 0;
        for (byte missingThisOne : missing) {
            if (missingThisOne >= wanted.length) {
                decodedBlocks[i] = blocks[missingThisOne];
                wanted[i] = missingThisOne;
                i++;
            }
        }
        for (; i < wanted.length; i++) {
            decodedBlocks[i] = blocks[i];
            wanted[i] = i;
        }
        decodeBlocks(pieceHashes, decodedBlocks, wanted);
        for (int j = 0; j < wanted.length; j++) {
            assert (decodedBlocks[j].digest().equals(pieceHashes.getHash(j)));
        }
    }

    /**
     * wanted[i] names the block that blocks[i] actually holds. Entries where wanted[i] equals i
     * are used in place. Any other entry is copied, so decoding overwrites only the copy, and
     * blocks[i] is replaced by a Block over that copy.
     */
    public static void decodeBlocks(PieceHashes pieceHashes, Block[] blocks, int[] wanted) {
        assert (wanted.length == pieceHashes.getSize());
        assert (blocks.length == wanted.length);
        // decoded becomes true as soon as the loop runs once, so decoding is skipped only when
        // getSize() is 0.
        boolean decoded = false;
        Shard[] decodeRow = new Shard[pieceHashes.getSize()];
        for (int i = 0; i < pieceHashes.getSize(); i++) {
            byte[] data = blocks[i].getData();
            if (wanted[i] == i) {
                decodeRow[i] = new Shard(data);
            } else {
                data = data.clone();
                decodeRow[i] = new Shard(data);
                blocks[i] = new Block(data);
            }
            decoded = true;
        }
        if (decoded) {
            // The decode writes into decodeRow. Afterwards each position i is expected to hold
            // block i at full size and offset 0.
            decoder.decode(decodeRow, wanted);
            for (int i = 0; i < decodeRow.length; i++) {
                assert (decodeRow[i].length == 131072);
                assert (decodeRow[i].offset == 0);

                assert (blocks[i].digest().equals(pieceHashes.getHash(i))) : pieceHashes.getKey() + ", block " + i + " is " + blocks[i] + " instead of " + pieceHashes.getHash(i);
            }
        }
    }
}
