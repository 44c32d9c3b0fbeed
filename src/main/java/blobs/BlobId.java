/*
 * Content-derived identifier for a blob: a 20-byte digest over every piece hash followed by the
 * encoded size, so equal piece lists with equal sizes give equal ids. Equality, hashing,
 * partitioning and serialization all work on the digest alone.
 */
package blobs;

import app.codec2.Serializer;
import app.common.PartitionKeyed;
import app.piece.PieceHash;
import codec.Digester;
import hashing.Hash160;
import java.nio.ByteBuffer;

public class BlobId
        implements PartitionKeyed {

    private static final byte[] EMPTY = {};

    /*
     * The identifier of a blob is the digest of the hashes of its pieces,
     * followed by its size.
     */
    private Hash160 digest;


    public BlobId(PieceHash[] pieceHashes, long size) {
        Digester digester = new Digester(EMPTY);
        try {
            for (PieceHash hash : pieceHashes) {
                digester.update(hash.getHash().getBytes());
            }
            // Appending the size gives blobs with the same pieces but different sizes different
            // ids.
            digester.update(Serializer.encodeLong(size));
            this.digest = digester.digestKey();
        } finally {
            // Runs in finally, so the digester is reset even when reading a piece hash fails.
            digester.reset();
        }
    }

    private BlobId(ByteBuffer buffer) {
        digest = Hash160.read(buffer);
    }

    public BlobId(Hash160 digest) {
        this.digest = digest;
    }

    public final Hash160 getDigest() {
        return digest;
    }

    @Override
    public int hashCode() {
        return digest.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof BlobId)) {
            return false;
        }
        BlobId other = (BlobId) object;
        return other.digest.equals(this.digest);
    }

    @Override
    public String toString() {
        return digest.toString();
    }

    public final void writeTo(ByteBuffer buffer) {
        digest.writeTo(buffer);
    }

    public static BlobId read(ByteBuffer buffer) {
        return new BlobId(buffer);
    }

    @Override
    public final short getPartitionKey() {
        // The partition comes from the digest prefix, so equal ids share a partition.
        return digest.getPrefix();
    }

    public final byte[] getHashBytes() {
        byte[] bytes = digest.getBytes();
        assert bytes.length == 20;
        return bytes;
    }

}
