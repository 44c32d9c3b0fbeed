/*
 * Reply that pairs a PieceTable with a PieceDownloadPermission, either of which may be null. Each
 * value is encoded behind a presence byte, table first and permission second. The buffer
 * constructor reads exactly in the order toBytes writes. handle gives both to a PermissionVisitor,
 * permission as the first argument and table as the second.
 */
package message.pieces;

import app.piece.PieceDownloadPermission;
import app.piece.PieceTable;
import visitor.PermissionVisitor;

import java.nio.ByteBuffer;

public class PermissionPairMessage extends PieceMessage {
    private PieceDownloadPermission permission;
    private PieceTable table;

    @Override
    public final void handle(Object remote) {
        ((PermissionVisitor) remote).visitPermission(this.permission, this.table);
    }

    @Override
    public final byte getType() {
        return 3;
    }

    public PermissionPairMessage(PieceDownloadPermission permission, PieceTable table) {
        this.permission = permission;

        this.table = table;
    }

    public PermissionPairMessage(ByteBuffer buffer) {
        super(buffer);
        assert buffer != null;

        // The table must be read before the permission to match toBytes. Swapping either side
        // alone would misparse the buffer.
        if (buffer.get() == 0) {
            this.table = null;
        } else {
            this.table = PieceTable.read(buffer);
        }
        if (buffer.get() == 0) {
            this.permission = null;
        } else {
            this.permission = PieceDownloadPermission.read(buffer);
        }
    }

    @Override
    public void toBytes(ByteBuffer def) {
        super.toBytes(def);
        assert def != null;

        // A 0 byte stands for null and 1 is followed by the object's own encoding, the same scheme
        // the constructor reads back.
        if (this.table == null) {
            def.put((byte) 0);
        } else {
            def.put((byte) 1);
            this.table.write(def);
        }
        if (this.permission == null) {
            def.put((byte) 0);
        } else {
            def.put((byte) 1);
            this.permission.write(def);
        }
    }

    @Override
    public String toString() {
        String def = super.toString();
        def = new StringBuilder(String.valueOf(def)).append("\t\tlocationmapping1: ").append(this.table).append("\n").toString();
        def = new StringBuilder(def).append("\t\tpiecedownloadpermission0: ").append(this.permission).append("\n").toString();
        return def;
    }
}
