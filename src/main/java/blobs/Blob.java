/*
 * Immutable description of a stored blob: its size, the hash of each piece and, optionally, one
 * wrapped key per piece. Its identity is the BlobId computed from the piece hashes and size, so
 * equality and hashing ignore the keys. writeTo and the buffer constructor share a versioned
 * layout: version 1 holds size, count and hashes, and version 2 adds a 32-byte key after each
 * hash.
 */
package blobs;

import app.piece.PieceHash;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.security.WrappedKey;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import sys.ArrayUtils;

public class Blob {

    private final long size;
    private final PieceHash[] pieces;
    /**
     * Parallel to pieces, one key per piece, or null when the blob carries no keys; null selects
     * the version 1 layout.
     */
    private final WrappedKey[] signatures;

    public Blob(PieceHash[] pieces, WrappedKey[] signatures, long size) {
        assert size >= 0 && size <= 107374182400L : size;
        assert pieces != null;
        assert pieces.length >= 0;
        this.pieces = pieces;
        this.size = size;
        this.signatures = signatures;
        checkInvariants();
    }

    /**
     * Creates a blob without per-piece keys.
     */
    public Blob(PieceHash[] pieces, long size) {
        this (pieces, null, size);
    }

    private Blob(ByteBuffer buffer) {
        byte version = buffer.get();
        assert version == 1 || version == 2;

        this.size = buffer.getLong();
        int piecesCount = buffer.getInt();
        pieces = new PieceHash[piecesCount];
        // Version 2 is written exactly when keys exist, so the array is allocated only then and
        // each key is read right after its piece hash.
        if (version == 2) {
            signatures = new WrappedKey[piecesCount];
        } else {
            signatures = null;
        }

        for (int i = 0; i < piecesCount; i++) {
            pieces[i] = PieceHash.read(buffer);
            if (version == 2) {
                signatures[i] = WrappedKey.readUnencrypted(buffer);
            }
        }
        checkInvariants();
    }

    public static long roundUpToPiece(long blobSize) {
        // Rounds up to a multiple of 131072: for 200000, modulo is 131072, which is below the
        // size, so 262144 is returned; 131072 and 0 come back unchanged.
        long modulo = (blobSize / 131072L) * 131072L;
        return modulo < blobSize ? modulo + 131072L : modulo;
    }

    public final BlobId getId() {
        return new BlobId(pieces, size);
    }

    /**
     * Requires hasSignatures(), since the array is null otherwise; the piece key is unwrapped with
     * the given key and a CryptoException is rethrown unchecked.
     */
    public final SymmetricKey transformPiece(SymmetricKey key, int index) {
        try {
            return signatures[index].unwrap(key);
        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    public final long getSize() {
        return size;
    }

    public final PieceHash getPiece(int index) {
        // Only the upper bound is checked here; a negative index still fails on the array access.
        if (index >= pieces.length) {
            throw new IndexOutOfBoundsException("piece #" + index + " out-of-bounds: " + this);
        }
        return pieces[index];
    }

    public final boolean hasSignatures() {
        return signatures != null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Blob)) {
            return false;
        }
        return this.getId().equals(((Blob)o).getId());
    }

    @Override
    public int hashCode() {
        return this.getId().hashCode();
    }

    @Override
    public String toString() {
        return this.getId().toString() + ", size: "
               + size + ", pieces: " + pieces.length
               + ": " + ArrayUtils.joinLimited(pieces, 10);
    }

    public final void writeTo(ByteBuffer buffer) {
        boolean encrypted = this.hasSignatures();
        buffer.put(encrypted ? (byte) 2 : (byte) 1); // version
        buffer.putLong(this.size);
        buffer.putInt(this.pieces.length);
        for (int i = 0; i < this.pieces.length; i++) {
            this.pieces[i].write(buffer);
            if (encrypted) {
                int start = buffer.position();
                signatures[i].writeUnencrypted(buffer);
                assert buffer.position() - start == 32;
            }
        }
    }

    public final byte[] toBytes() {
        byte[] bytes;
        // Room for a 13-byte header (1 version, 8 size, 4 count) plus 52 bytes per piece; unsigned
        // blobs write less, so the result is trimmed.
        ByteBuffer buffer = ByteBuffer.allocate(pieces.length
              * 52 + 13);
        this.writeTo(buffer);
        // Trim the result to the bytes actually written.
        if (buffer.hasRemaining()) {
            ((Buffer) buffer).flip();
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
        } else {
            bytes = buffer.array();
        }
        return bytes;
    }

    public static Blob read(ByteBuffer buffer) {
        return new Blob(buffer);
    }

    public final int getPieceCount() {
        return pieces.length;
    }

    public final PieceHash[] getPieces() {
        return pieces;
    }

    private void checkInvariants() {
        // An empty blob has no pieces; otherwise the count is the size divided by 4194304, rounded
        // up: 4194304 gives 1 piece, 4194305 gives 2.
        assert (this.size == 0 && this.pieces.length == 0)
                || (this.pieces.length == ((this.size - 1) / 4194304L) + 1) : this;
    }

}
