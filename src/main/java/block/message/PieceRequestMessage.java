/*
 * Carries a block Digest, a ShardId, a round number and a download permission. Every request is
 * routed under PartitionKey.ZERO and is never broadcast. As a Block0Handler it can also receive
 * the decoded block itself, which it wraps in a new Block0Message kept in its result field.
 */
package block.message;

import app.block.Digest;
import app.block.ShardId;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.lock.request.SignatureTypeMessage;
import app.piece.PieceDownloadPermission;
import block.driver.Block0Handler;
import net.ixvatra.DiskIoException;
import net.ixvatra.BucketInTransferException;
import net.ixvatra.UnknownBucketException;
import net.ixvatra.BucketNotFoundException;
import net.ixvatra.NoBlockServerFoundException;
import net.ixvatra.BlockHashMismatchException;
import rpc.errors.RemoteException;

import app.block.Block;

import java.nio.ByteBuffer;

/**
 * Request for one block. Replies decode as Block0Message, and known remote errors decode through
 * readError.
 */
public class PieceRequestMessage extends BlockMessage implements Block0Handler {
    private Digest bucketBlock;
    private ShardId permissionId;
    private short roundNum;
    private PieceDownloadPermission permission;
    
    /**
     * Set by elementUpdated and null until then.
     */
    private Block0Message result;
    
    /**
     * Viesti, jolla pyydetään palaa.
     */
    public PieceRequestMessage(ShardId permissionId, short roundNum, Digest bucketBlock, PieceDownloadPermission permission) {
        this.permissionId = permissionId;
        this.roundNum = roundNum;
        this.bucketBlock = bucketBlock;
        this.permission = permission;
    }
    
    @Override
    public final ResponseMessage createResponse(ByteBuffer bb) {
        return new Block0Message(bb);
    }
    
    @Override
    public final RemoteException readError(ByteBuffer data) {
        // Reads the id with an absolute getShort, which leaves the position alone, so the chosen
        // exception's constructor starts reading at the same byte.
        final short id = data.getShort(data.position());
        
        RemoteException errorMessage;
        // Each id matches that error class's getTypeId, and unknown ids fall to the base class.
        // Unlike PieceUploadMessage, 5801 and 5803 are not decoded here.
        if (5800 == id) {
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
            // Anything unmatched, such as 5808 or 5813, is decoded by the inherited readError
            // instead.
            errorMessage = super.readError(data);
        }
        
        return errorMessage;
    }
    
    @Override
    public final byte getType() {
        // Type 0 sits beside the upload's 2 and the replies' 1 and 3.
        return 0;
    }
    
    @Override
    public final boolean isBroadcast() {
        return false;
    }
    
    @Override
    public final void elementUpdated(Block bucketBlock) {
        // The block may be null, and Block0Message still encodes that as a single 0x00 byte.
        this.result = new Block0Message(bucketBlock);
    }
    
    @Override
    public final PartitionKey getKey() {
        // Every piece request uses the same partition key, whatever its shard.
        return PartitionKey.ZERO;
    }
    
    @Override
    public void toBytes(ByteBuffer bout) {
        super.toBytes(bout);
        assert bout != null;
        
        // Each nullable field is a presence byte (0x00 absent, 0x01 present) followed by its own
        // write output. For example, a request with all three set and roundNum 7 emits 0x01 plus
        // the digest, 0x01 plus the shard id, 0x01 plus the permission, then 7 through
        // Serializer.writeShort.
        if (this.bucketBlock == null) {
            bout.put((byte) 0x00);
        }
        else {
            bout.put((byte) 0x01);
            this.bucketBlock.write(bout);
        }
        
        if (this.permissionId == null) {
            bout.put((byte) 0x00);
        }
        else {
            bout.put((byte) 0x01);
            this.permissionId.write(bout);
        }
        
        if (this.permission == null) {
            bout.put((byte) 0x00);
        }
        else {
            bout.put((byte) 0x01);
            this.permission.write(bout);
        }
        
        // roundNum is written last and has no presence byte, since a short cannot be null.
        Serializer.writeShort(this.roundNum, bout);
    }
    
    @Override
    public String toString() {
        // The label order here differs from the field order that toBytes writes.
        String toStringValue = super.toString();
        toStringValue = new StringBuilder(String.valueOf(toStringValue)).append("\t\tblockhash3: ").append(this.bucketBlock).append("\n").toString();
        toStringValue = new StringBuilder(String.valueOf(toStringValue)).append("\t\tbucketid1: ").append(this.permissionId).append("\n").toString();
        toStringValue = new StringBuilder(String.valueOf(toStringValue)).append("\t\tpiecedownloadpermission4: ").append(this.permission).append("\n").toString();
        toStringValue = new StringBuilder(String.valueOf(toStringValue)).append("\t\tshort2: ").append(this.roundNum).append("\n").toString();
        return toStringValue;
    }
    
}
