package net.ixvatra;

import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public final class UnknownBucketException extends RemoteException {
    
    public UnknownBucketException(ByteBuffer bb) {
        super(bb);
    }
    
    @Override
    public final short getTypeId() {
        // Both readError methods map 5812 to this class.
        return 5812;
    }

}
