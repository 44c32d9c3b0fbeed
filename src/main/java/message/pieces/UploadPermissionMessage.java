/*
 * Reply that carries an UploadPermission, which may be null. The buffer constructor reads a
 * presence byte and then UploadPermission.readFrom, and toBytes writes the same layout with
 * writeTo. handle passes the value, possibly null, to an UploadPermissionVisitor.
 */
package message.pieces;

import app.piece.UploadPermission;
import visitor.UploadPermissionVisitor;

import java.nio.ByteBuffer;

public class UploadPermissionMessage extends PieceMessage {
    private UploadPermission permission;

    /**
     * remote must implement UploadPermissionVisitor, otherwise the cast throws ClassCastException.
     */
    @Override
    public final void handle(Object remote) {
        ((UploadPermissionVisitor) remote).visitUploadPermission(this.permission);
    }

    @Override
    public final byte getType() {
        return 23;
    }

    public UploadPermissionMessage(UploadPermission permission) {
        this.permission = permission;
    }

    public UploadPermissionMessage(ByteBuffer buffer) {
        super(buffer);
        assert buffer != null;

        if (buffer.get() == 0) {
            this.permission = null;
        } else {
            this.permission = UploadPermission.readFrom(buffer);
        }
    }

    @Override
    public void toBytes(ByteBuffer target) {
        super.toBytes(target);
        assert target != null;

        if (this.permission == null) {
            target.put((byte) 0);
        } else {
            target.put((byte) 1);
            this.permission.writeTo(target);
        }
    }

    @Override
    public String toString() {
        String built = super.toString();
        built = new StringBuilder(String.valueOf(built)).append("\t\tpieceuploadpermission0: ").append(this.permission).append("\n").toString();
        return built;
    }
}
