/*
 * Outgoing piece requests. Each method takes first the handler that will receive its reply, then
 * the piece hash, then the request data. MessageDispatcher implements every method by submitting
 * one message per call.
 */
package visitor;

import app.block.ShardId;
import app.block.SignedHeader;
import app.piece.PieceHash;
import app.piece.PieceSet;
import blobs.PieceEntry;

import java.util.Set;

public interface MessageVisitor {
    void visitByteEntry(ByteArrayVisitor arg0, PieceHash arg1, byte arg2);

    void visitPermissionEntry(PermissionVisitor arg0, PieceHash arg1, PieceEntry arg2);

    void visitPieceSet(UploadPermissionVisitor arg0, PieceHash arg1, PieceSet arg2, Set<ShardId> arg3);

    void visitPieceId(BooleanVisitor arg0, PieceHash arg1);

    void visitBlocks(BlobVisitor arg0, PieceHash arg1, SignedHeader[] arg2);
}
