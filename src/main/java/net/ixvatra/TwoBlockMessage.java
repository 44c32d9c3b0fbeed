package net.ixvatra;

import app.block.Digest;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

/**
 * Remote error carrying two digests. readCustomData and writeCustomData must keep the same order:
 * bucketBlock first, then bucketBlock_2.
 */
public final class TwoBlockMessage extends RemoteException {
    private Digest bucketBlock;
    private Digest bucketBlock_2;
    
    public TwoBlockMessage(Digest blockHash, Digest hint) {
        this.bucketBlock = blockHash;
        this.bucketBlock_2 = hint;
    }
    
    public TwoBlockMessage(ByteBuffer bb) {
        super(bb);
    }
    
    @Override
    public final short getSize() {
        // Both readRoute methods map id 5802 to this class, so change them together with this
        // value.
        return 5802;
    }

    @Override
    protected final void readCustomData(ByteBuffer bb, int len) {
        this.bucketBlock = new Digest(bb);
        this.bucketBlock_2 = new Digest(bb);
    }
    
    @Override
    protected final void writeCustomData(ByteBuffer bb) {
        this.bucketBlock.write(bb);
        this.bucketBlock_2.write(bb);
    }
    
    
}
