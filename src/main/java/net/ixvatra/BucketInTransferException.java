/*
 * Remote error 5811 carrying two BlockInfo values. readCustomData and writeCustomData use the same
 * order, value0 then value1. Writing needs both set, as each one is written without a null check.
 */
package net.ixvatra;

import app.block.BlockInfo;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public final class BucketInTransferException extends RemoteException {
    private BlockInfo value0;
    private BlockInfo value1;
    
    public BucketInTransferException(ByteBuffer bb) {
        super(bb);
    }
    
    @Override
    public final short getTypeId() {
        return 5811;
    }

    @Override
    protected final void readCustomData(ByteBuffer bb, int len) {
        this.value0 = BlockInfo.read(bb);
        this.value1 = BlockInfo.read(bb);
    }
    
    @Override
    protected final void writeCustomData(ByteBuffer bb) {
        this.value0.write(bb);
        this.value1.write(bb);
    }
    
}
