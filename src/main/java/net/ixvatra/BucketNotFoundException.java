/*
 * Remote error 5800 with an optional server id and shard id placed before the base class's custom
 * data. The pair is written only when both are set, and read only when readableBytes is positive.
 * After reading the pair, 8 is taken off the count before the rest goes to the base
 * readCustomData.
 */
package net.ixvatra;

import app.block.ShardId;
import net.jalriro.address.BlockServerId;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class BucketNotFoundException extends RemoteException {
    private BlockServerId hash;
    private ShardId bucketId;

    public BucketNotFoundException(ByteBuffer bb) {
        super(bb);
    }
    
    @Override
    protected final void writeCustomData(ByteBuffer bb) {
        if (hash != null && bucketId != null) {
            hash.write(bb);
            bucketId.write(bb);
        }
        super.writeCustomData(bb);
    }
    
    @Override
    protected final void readCustomData(ByteBuffer bb, int readableBytes) {
        if (readableBytes > 0) {
            this.hash = BlockServerId.read(bb);
            this.bucketId = ShardId.read(bb);
            readableBytes -= 8;
        }
        
        super.readCustomData(bb, readableBytes);
    }
    
    @Override
    public final short getTypeId() {
        return 5800;
    }
}
