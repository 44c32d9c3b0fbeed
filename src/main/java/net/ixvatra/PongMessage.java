package net.ixvatra;

import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public final class PongMessage extends RemoteException {
    
    public PongMessage(ByteBuffer bb) {
        super(bb);
    }
    
    @Override
    public final short getTypeId() {
        // Neither PieceRequestMessage nor PieceUploadMessage maps 5813 in readError.
        return 5813;
    }

}
