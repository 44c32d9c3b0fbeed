/*
 * Upload request for one Block, sent with its ShardId, a piece-size byte and an upload permission;
 * its replies decode as BlockConfirmationMessage. readError recognises nine error ids: the seven
 * that PieceRequestMessage handles plus 5801 and 5803. These are exactly the checked types that
 * BlockFetcher rethrows. As a BlockConfirmationHandler it can also hold a delivered SignedHeader,
 * wrapped in a new BlockConfirmationMessage, in its result field.
 */
package block.message;

import app.block.Block;
import app.block.ShardId;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.lock.request.SignatureTypeMessage;
import app.piece.UploadPermission;
import block.driver.BlockConfirmationHandler;
import net.ixvatra.BlockServerFullException;
import net.ixvatra.DiskIoException;
import net.ixvatra.BucketInTransferException;
import net.ixvatra.UnknownBucketException;
import net.ixvatra.BucketNotFoundException;
import net.ixvatra.NoBlockServerFoundException;
import net.ixvatra.BucketNotWritableException;
import net.ixvatra.BlockHashMismatchException;
import rpc.errors.RemoteException;

import app.block.SignedHeader;

import java.nio.ByteBuffer;

public class PieceUploadMessage extends BlockMessage implements BlockConfirmationHandler {
    private Block block;
    private ShardId permissionId;
    /**
     * Filled from the byte that BlockProxy.sendPieceUpload receives as its piece argument.
     */
    private byte pieceSize;
    private UploadPermission pieceUploadPermission;
    private BlockConfirmationMessage result;
    
    /**
     * Viesti, jolla lähetetään pala.
     */
    public PieceUploadMessage(ShardId permissionId, byte pieceSize, Block bucketBlock, UploadPermission pieceUploadPermission) {
        this.permissionId = permissionId;
        this.pieceSize = pieceSize;
        this.block = bucketBlock;
        this.pieceUploadPermission = pieceUploadPermission;
    }
    
    @Override
    public final ResponseMessage createResponse(ByteBuffer bb) {
        return new BlockConfirmationMessage(bb);
    }
    
    @Override
    public final RemoteException readError(ByteBuffer data) {
        // This is an absolute read, so the buffer position stays put and the selected exception
        // decodes from the id onward.
        final short id = data.getShort(data.position());
        
        RemoteException errorMessage;
        // An id not listed, such as 5808 for FlaggedKindMessage, falls to the inherited readError.
        // Adding a branch here also needs a matching catch in BlockFetcher.signal for the new
        // error to pass through unwrapped.
        if (5801 == id) {
            errorMessage = new BucketNotWritableException(data);
        }
        else if (5803 == id) {
            errorMessage = new BlockServerFullException(data);
        }
        else if (5800 == id) {
            errorMessage = new BucketNotFoundException(data);
        }
        else if (5807 == id) {
            errorMessage = new NoBlockServerFoundException(data);
        }
        else if (5812 == id) {
            errorMessage = new UnknownBucketException(data);
        }
        else if (2401 == id) {
            errorMessage = new SignatureTypeMessage(data);
        }
        else if (5802 == id) {
            errorMessage = new BlockHashMismatchException(data);
        }
        else if (5817 == id) {
            errorMessage = new DiskIoException(data);
        }
        else if (5811 == id) {
            errorMessage = new BucketInTransferException(data);
        }
        else {
            errorMessage = super.readError(data);
        }
        
        return errorMessage;
    }
    
    @Override
    public final byte getType() {
        // Type 2 sits beside the request's 0 and the replies' 1 and 3.
        return 2;
    }
    
    @Override
    public final boolean isBroadcast() {
        return false;
    }
    
    @Override
    public final void handleConfirmation(SignedHeader signature) {
        // A null signature is kept and later encoded as a single 0x00 byte.
        this.result = new BlockConfirmationMessage(signature);
    }
    
    @Override
    public final PartitionKey getKey() {
        // Uses the same fixed key as PieceRequestMessage.
        return PartitionKey.ZERO;
    }
    
    @Override
    public void toBytes(ByteBuffer bb) {
        super.toBytes(bb);
        assert bb != null;
        
        // Wire order is block, shard id, pieceSize, permission. For example, with all present and
        // pieceSize 4 it writes 0x01 plus the block, 0x01 plus the shard id, 4 via
        // Serializer.writeByte, then 0x01 plus the permission.
        if (this.block == null) {
            bb.put((byte) 0x00);
        }
        else {
            bb.put((byte) 0x01);
            this.block.write(bb);
        }
        if (this.permissionId == null) {
            bb.put((byte) 0x00);
        }
        else {
            bb.put((byte) 0x01);
            this.permissionId.write(bb);
        }
        
        // pieceSize has no presence byte and sits between the shard id and the permission, unlike
        // the request, where the plain field comes last.
        Serializer.writeByte(this.pieceSize, bb);
        
        if (this.pieceUploadPermission == null) {
            bb.put((byte) 0x00);
        }
        else {
            bb.put((byte) 0x01);
            // The permission is written with writeTo here, not with write as the other fields are.
            this.pieceUploadPermission.writeTo(bb);
        }
    }
    
    @Override
    public String toString() {
        String rv = super.toString();
        rv = new StringBuilder(String.valueOf(rv)).append("\t\tblock3: ").append(this.block).append("\n").toString();
        rv = new StringBuilder(String.valueOf(rv)).append("\t\tbucketid1: ").append(this.permissionId).append("\n").toString();
        rv = new StringBuilder(String.valueOf(rv)).append("\t\tbyte2: ").append(this.pieceSize).append("\n").toString();
        rv = new StringBuilder(String.valueOf(rv)).append("\t\tpieceuploadpermission4: ").append(this.pieceUploadPermission).append("\n").toString();
        return rv;
    }
}
