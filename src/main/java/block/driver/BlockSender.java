/*
 * Sending interface shared by BlockProxy and CachedBlockDriver. Each call takes the handler that
 * the matching reply message invokes.
 */
package block.driver;

import app.block.Block;
import app.block.Digest;
import app.block.ShardId;
import app.piece.PieceDownloadPermission;
import app.piece.UploadPermission;

public interface BlockSender {
    
    void sendPieceRequest(Block0Handler handler, ShardId permissionId, short roundNum, Digest bucketBlock, PieceDownloadPermission pieceRequestPermission);
    
    void sendPieceUpload(BlockConfirmationHandler handler, ShardId permissionId, byte piece, Block bucketBlock, UploadPermission permission);
}
