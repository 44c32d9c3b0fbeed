package net.ixvatra;

import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public final class DiskIoException extends RemoteException {
    
    public DiskIoException(ByteBuffer bb) {
        super(bb);
    }
    
    @Override
    public final short getTypeId() {
        // Both readError methods map 5817 to this class.
        return 5817;
    }

}
