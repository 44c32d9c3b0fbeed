/*
 * Remote error with no fields of its own. It overrides no custom-data hooks, so RemoteException
 * alone reads and writes its body.
 */
package net.ixvatra;

import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public final class BlockServerFullException extends RemoteException {
    
    public BlockServerFullException(ByteBuffer bb) {
        super(bb);
    }
    
    @Override
    public final short getTypeId() {
        // Only PieceUploadMessage.readError maps 5803 to this class.
        return 5803;
    }

}
