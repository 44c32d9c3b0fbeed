/*
 * Pairs a blob id with a TxRef tag in a versioned layout: one version byte, the id, then the tag.
 * Partitioning and hashing use only the blob id, so pieces of one blob share a partition and hash
 * bucket, while equality also compares tags.
 */
package blobs;

import app.access.ElementKey;
import app.codec2.ValueUtils;
import app.common.PartitionKeyed;
import app.ops.Digest23;
import app.ops.TxRef;
import java.nio.ByteBuffer;

public class Piece
implements PartitionKeyed {

	private BlobId blobId;
    protected TxRef tag;

	public Piece(BlobId blobId, ElementKey accessId, Digest23 txHash) {
		this(blobId, new TxRef(accessId, txHash));
	}
	
	public Piece(BlobId blobId, TxRef tag){
		this.blobId = blobId;
		this.tag = tag;
        assert this.tag != null;
		
	}

	private Piece(ByteBuffer buffer) {
	    byte version = buffer.get();
        assert version == 1 : (int)version;
        this.blobId = BlobId.read(buffer);
        this.tag = TxRef.read(buffer);
	}

    public final BlobId getBlobId() {
	    return this.blobId;
	}

    public final TxRef getTag() {
        return tag;
    }

    @Override
    public final short getPartitionKey() {
		return blobId.getPartitionKey();
	}

	@Override
	public int hashCode() {
		return blobId.hashCode();
	}

	@Override
	public boolean equals(Object o){
	    // Expects a non-null object of exactly this class; with assertions off, other types fail
	    // at the cast.
	    assert o.getClass() == this.getClass();
	    Piece other = (Piece) o;
		return this.blobId.equals(other.blobId) && ValueUtils.equalTags(tag, other.tag);
	}

	public final void writeTo(ByteBuffer buffer) {
	    buffer.put((byte) 1); // version
	    blobId.writeTo(buffer);
	    tag.write(buffer);
	}

	public static Piece read(ByteBuffer r) {
	    return new Piece(r);
    }

    @Override public String toString() {
	    return tag == null ? blobId.toString() : blobId.toString() + "-" + tag.toString();
    }

}
