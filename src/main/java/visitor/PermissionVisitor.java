/*
 * Callback receiving a download permission and a piece table. PermissionPairMessage.handle calls
 * it, and either value may be null.
 */
package visitor;

import app.piece.PieceDownloadPermission;
import app.piece.PieceTable;
import net.talletra.ResponseHandler;

public interface PermissionVisitor extends ResponseHandler {
    void visitPermission(PieceDownloadPermission arg0, PieceTable arg1);
}
