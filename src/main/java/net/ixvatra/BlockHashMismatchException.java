package net.ixvatra;

import app.block.Digest;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

/**
 * Remote error carrying two digests. readCustomData and writeCustomData must keep the same order:
 * actualDigest first, then expectedDigest.
 */
public final class BlockHashMismatchException extends RemoteException {
    private Digest actualDigest;
    private Digest expectedDigest;
    
    public BlockHashMismatchException(Digest actual, Digest expected) {
        this.actualDigest = actual;
        this.expectedDigest = expected;
    }
    
    public BlockHashMismatchException(ByteBuffer bb) {
        super(bb);
    }
    
    @Override
    public final short getTypeId() {
        // Both readError methods map id 5802 to this class, so change them together with this
        // value.
        return 5802;
    }

    @Override
    protected final void readCustomData(ByteBuffer bb, int len) {
        this.actualDigest = new Digest(bb);
        this.expectedDigest = new Digest(bb);
    }
    
    @Override
    protected final void writeCustomData(ByteBuffer bb) {
        this.actualDigest.write(bb);
        this.expectedDigest.write(bb);
    }
    
    
}
