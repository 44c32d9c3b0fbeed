/*
 * Reply to a location request, carrying a piece entry, a download permission and a piece table,
 * each of which may be absent. Both the encoder and the ByteBuffer constructor use the order
 * entry, table, permission, each preceded by a 0 or 1 presence byte; this differs from the field
 * constructor's argument order. handle passes the three fields to a PieceLocationCallback.
 */
package wire.message;

import app.piece.PieceDownloadPermission;
import app.piece.PieceTable;
import blobs.PieceEntry;
import request.PieceLocationCallback;
import java.nio.ByteBuffer;

public class PieceLocationMessage extends AbstractSerializableMessage {

    private PieceEntry blobDownloadPermission;
    private PieceDownloadPermission pieceDownloadPermission;
    private PieceTable locationMapping;

    public PieceLocationMessage(PieceEntry dpl, PieceDownloadPermission akdpl, PieceTable offs) {
        this.blobDownloadPermission = dpl;
        this.pieceDownloadPermission = akdpl;
        this.locationMapping = offs;
    }

    /**
     * The handler object must be a PieceLocationCallback; any other type makes the cast throw
     * ClassCastException.
     */
    @Override
    public final void handle(Object pieceCallback) {
        ((PieceLocationCallback) pieceCallback).onPieceLocation(this.blobDownloadPermission, this.pieceDownloadPermission, this.locationMapping);
    }

    @Override
    public final byte getType() {
        return 19;
    }

    /**
     * super(buf) runs first, matching toBytes, which writes the parent fields before these.
     */
    public PieceLocationMessage(ByteBuffer buf) {
        super(buf);

        assert(buf != null);

        // Reads must follow exactly the order toBytes writes, or later fields would be decoded
        // from the wrong bytes.
        byte pres0 = buf.get();
        if (pres0 == (byte) 0) {
            this.blobDownloadPermission = null;
        } else {
            this.blobDownloadPermission = PieceEntry.read(buf);
        }
        byte pres1 = buf.get();
        if (pres1 == (byte) 0) {
            this.locationMapping = null;
        } else {
            this.locationMapping = PieceTable.read(buf);
        }
        byte pres2 = buf.get();
        if (pres2 == (byte) 0) {
            this.pieceDownloadPermission = null;
        } else {
            this.pieceDownloadPermission = PieceDownloadPermission.read(buf);
        }
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        super.toBytes(buf);

        assert(buf != null);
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

        s += "\t\tblobdownloadpermission0: " + this.blobDownloadPermission + "\n";
        s += "\t\tlocationmapping2: " + this.locationMapping + "\n";
        s += "\t\tpiecedownloadpermission1: " + this.pieceDownloadPermission + "\n";

        return s;
    }
}
