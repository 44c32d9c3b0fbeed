/*
 * Callback receiving an upload permission, possibly null, from UploadPermissionMessage.handle.
 */
package visitor;

import app.piece.UploadPermission;
import net.talletra.ResponseHandler;

public interface UploadPermissionVisitor extends ResponseHandler {
    void visitUploadPermission(UploadPermission arg0);
}
