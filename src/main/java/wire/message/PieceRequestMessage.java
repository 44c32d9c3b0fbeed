/*
 * Reply to a descriptor request, carrying a blob, a piece entry, a download permission and a piece
 * table, each of which may be absent. On the wire the order is blob, entry, table, permission,
 * each after a 0 or 1 presence byte, and both toBytes and the ByteBuffer constructor follow it.
 * handle forwards the four fields to a PieceDescriptorCallback in the order entry, blob,
 * permission, table. When that callback is a MetadataForwarder, it stores them in its
 * LazyPieceSource.
 */
package wire.message;

import app.piece.PieceDownloadPermission;
import app.piece.PieceTable;
import blobs.Blob;
import blobs.PieceEntry;
import request.PieceDescriptorCallback;
import java.nio.ByteBuffer;

public class PieceRequestMessage extends AbstractSerializableMessage {

    private PieceEntry blobDownloadPermission;
    private Blob blob;
    private PieceDownloadPermission pieceDownloadPermission;
    private PieceTable locationMapping;

    public PieceRequestMessage(PieceEntry dpl, Blob a, PieceDownloadPermission adpl, PieceTable kwo) {
        this.blobDownloadPermission = dpl;
        this.blob = a;
        this.pieceDownloadPermission = adpl;
        this.locationMapping = kwo;
    }

    /**
     * The callback must be a PieceDescriptorCallback; otherwise the cast throws
     * ClassCastException.
     */
    @Override
    public final void handle(Object descriptorCallback) {
        ((PieceDescriptorCallback) descriptorCallback).onPieceDescriptor(this.blobDownloadPermission, this.blob, this.pieceDownloadPermission, this.locationMapping);
    }

    @Override
    public final byte getType() {
        return 11;
    }

    /**
     * super(buf) runs first, mirroring toBytes, so this constructor starts reading at the blob's
     * presence byte.
     */
    public PieceRequestMessage(ByteBuffer buf) {
        super(buf);

        assert(buf != null);

        // A zero presence byte leaves the field null and consumes nothing more; any other value
        // reads the field from the buffer.
        byte pres0 = buf.get();
        if (pres0 == (byte) 0) {
            this.blob = null;
        } else {
            this.blob = Blob.read(buf);
        }
        byte pres1 = buf.get();
        if (pres1 == (byte) 0) {
            this.blobDownloadPermission = null;
        } else {
            this.blobDownloadPermission = PieceEntry.read(buf);
        }
        byte pres2 = buf.get();
        if (pres2 == (byte) 0) {
            this.locationMapping = null;
        } else {
            this.locationMapping = PieceTable.read(buf);
        }
        byte pres3 = buf.get();
        if (pres3 == (byte) 0) {
            this.pieceDownloadPermission = null;
        } else {
            this.pieceDownloadPermission = PieceDownloadPermission.read(buf);
        }
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        super.toBytes(buf);

        assert(buf != null);
        // Each field takes one presence byte plus its encoding when non-null; an all-null reply
        // therefore adds exactly 4 bytes after the parent fields.
        if (this.blob == null) {
            buf.put((byte) 0);
        } else {
            buf.put((byte) 1);
            this.blob.writeTo(buf);
        }
        if (this.blobDownloadPermission == null) {
            buf.put((byte) 0);
        } else {
            buf.put((byte) 1);
            this.blobDownloadPermission.writeTo(buf);
        }
        if (this.locationMapping == null) {
            buf.put((byte) 0);
        } else {
            buf.put((byte) 1);
            this.locationMapping.write(buf);
        }
        if (this.pieceDownloadPermission == null) {
            buf.put((byte) 0);
        } else {
            buf.put((byte) 1);
            this.pieceDownloadPermission.write(buf);
        }
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += "\t\tblob1: " + this.blob + "\n";

        s += "\t\tblobdownloadpermission0: " + this.blobDownloadPermission + "\n";
        s += "\t\tlocationmapping3: " + this.locationMapping + "\n";
        s += "\t\tpiecedownloadpermission2: " + this.pieceDownloadPermission + "\n";

        return s;
    }
}
