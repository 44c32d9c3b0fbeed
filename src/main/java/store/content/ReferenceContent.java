/*
 * Sized content whose key is a blob digest and which adds a TxRef that locates the data; it is
 * serialized as the header, the size, then the reference. The element-key and piece constructors
 * both build or take a TxRef and pass it to the private constructor.
 */
package store.content;

import app.access.ElementKey;

import blobs.Piece;

import app.ops.Digest23;

import app.ops.TxRef;

import blobs.Blob;

import blobs.BlobId;

import java.nio.ByteBuffer;

/**
 * Content that points to data through a {@link TxRef}.
 */
public final class ReferenceContent extends SizedContent {
    public TxRef reference;

    public ReferenceContent(BlobId blobId, long rawSize, ElementKey key, Digest23 localId) {
        this(blobId, rawSize, new TxRef(key, localId));
    }

    private ReferenceContent(BlobId blobId, long rawSize, TxRef reference) {
        // The blob digest becomes the content key, so getLocator rebuilds a BlobId from that same
        // key.
        super(blobId.getDigest(), rawSize);
        this.reference = reference;
    }

    public ReferenceContent(ByteBuffer buf) {
        super(buf);
        this.reference = TxRef.read(buf);
    }

    public ReferenceContent(Piece piece, long rawSize) {
        this(piece.getBlobId(), rawSize, piece.getTag());
    }

    public final Piece toPair() {
        return new Piece(getLocator(), reference);
    }

    public final TxRef getReference() {
        return reference;
    }

    public final long getDataOffset() {
        return Blob.roundUpToPiece(size);
    }

    public final BlobId getLocator() {
        return new BlobId(key);
    }


    @Override
    public final byte getType() {
        return 5;
    }

    @Override
    public final boolean equals(Object o) {
        // The && makes the cast run only after super.equals has matched the type byte and the
        // keys.
        return super.equals(o) && ((ReferenceContent) o).reference.equals(reference);
    }

    @Override
    public final void toBytes(ByteBuffer buf) {
        super.toBytes(buf);
        reference.write(buf);
    }
}
