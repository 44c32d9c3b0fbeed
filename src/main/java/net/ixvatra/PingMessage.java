package net.ixvatra;

import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public final class PingMessage extends RemoteException {
    
    public PingMessage(ByteBuffer bb) {
        super(bb);
    }
    
    @Override
    public final short getSize() {
        // Both readError methods map 5807 to this class.
        return 5807;
    }

}
