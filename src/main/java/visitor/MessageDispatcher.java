/*
 * Implements MessageVisitor on the sending side. Each call builds one request message from its
 * arguments and submits it on the connection inherited from ConnectionDelegate, together with the
 * caller's handler. When the reply arrives, its handle method calls the matching visitor method on
 * that handler. For example, visitPieceId sends a BooleanRequestMessage, and the resulting
 * BooleanValueMessage later calls handler.visitBoolean.
 */
package visitor;

import app.block.ShardId;
import app.block.SignedHeader;
import app.piece.PieceHash;
import app.piece.PieceSet;
import blobs.PieceEntry;
import message.pieces.BooleanRequestMessage;
import message.pieces.ErasurePieceMessage;
import message.pieces.PermissionMessage;
import message.pieces.PieceBlocksMessage;
import message.pieces.PieceIdMessage;
import net.talletra.ChannelDispatcher;
import net.talletra.ConnectionDelegate;

import java.util.Set;

public final class MessageDispatcher extends ConnectionDelegate implements MessageVisitor {

    @Override
    public final void visitByteEntry(ByteArrayVisitor handler, PieceHash pieceHash, byte byte2) {
        // The byte argument becomes the index that PieceIdMessage writes ahead of the hash.
        connection.submit(new PieceIdMessage(pieceHash, byte2), handler);
    }

    @Override
    public final void visitPieceId(BooleanVisitor handler, PieceHash pieceHash) {
        connection.submit(new BooleanRequestMessage(pieceHash), handler);
    }

    @Override
    public final void visitPieceSet(UploadPermissionVisitor handler, PieceHash pieceHash, PieceSet pieceSet, Set<ShardId> set) {
        // The argument order is rearranged here to match the ErasurePieceMessage constructor.
        connection.submit(new ErasurePieceMessage(pieceHash, pieceSet, set), handler);
    }

    @Override
    public final void visitBlocks(BlobVisitor handler, PieceHash pieceHash, SignedHeader[] blocks) {
        connection.submit(new PieceBlocksMessage(pieceHash, blocks), handler);
    }

    @Override
    public final void visitPermissionEntry(PermissionVisitor handler, PieceHash pieceHash, PieceEntry entry) {
        // handler receives the PermissionPairMessage reply through visitPermission.
        connection.submit(new PermissionMessage(pieceHash, entry), handler);
    }

/**
 * The channel is handed to ConnectionDelegate, which is where the submit target comes from.
 */
public MessageDispatcher(ChannelDispatcher channel) {
        super(channel);
    }
}
