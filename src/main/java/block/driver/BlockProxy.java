/*
 * Sends block requests and uploads over one connection dispatcher named "BLOCKPROXY", built from
 * an endpoint source and an executor. Each call wraps its arguments in a request message and
 * submits it together with the handler. The reply message's handle method casts that callback back
 * to Block0Handler or BlockConfirmationHandler, so the handler type must match the request.
 */
package block.driver;

import app.block.Block;
import app.block.Digest;
import app.block.ShardId;
import app.piece.PieceDownloadPermission;
import app.piece.UploadPermission;
import block.message.PieceRequestMessage;
import block.message.PieceUploadMessage;
import io.selector.Driver;
import net.talletra.ChannelDispatcher;
import net.talletra.ConnectionDelegate;
import net.talletra.ConnectionDispatcher;
import network.EndpointSource;

public final class BlockProxy extends ConnectionDelegate implements BlockSender {
	
    public BlockProxy(EndpointSource connector, Driver executor) {
        this(new ConnectionDispatcher(connector, "BLOCKPROXY", executor));
	}
	
    private BlockProxy(ChannelDispatcher key) {
        super(key);
    }
    
    @Override
    public final void sendPieceRequest(Block0Handler handler, ShardId permissionId, short roundNum, Digest bucketBlock, PieceDownloadPermission permission) {
        // The message decides how the reply is decoded: Block0Message for answers, readError for
        // remote errors.
        this.connection.submit(
                new PieceRequestMessage(permissionId, roundNum, bucketBlock, permission),
                handler);
    }
    
    /**
     * The reply decodes as a BlockConfirmationMessage, and the byte argument becomes the message's
     * pieceSize.
     */
    @Override
    public final void sendPieceUpload(BlockConfirmationHandler handler, ShardId permissionId, byte piece, Block block, UploadPermission permission) {
        this.connection.submit(
                new PieceUploadMessage(permissionId, piece, block, permission), handler);
    }
    
    
}
