/*
 * Remote error with no fields of its own. It overrides no custom-data hooks, so RemoteException
 * alone reads and writes its body.
 */
package net.ixvatra;

import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public final class BucketNotWritableException extends RemoteException {
    
    public BucketNotWritableException(ByteBuffer bb) {
        super(bb);
    }
    
    @Override
    public final short getTypeId() {
        // Only PieceUploadMessage.readError maps 5801 to this class.
        return 5801;
    }

}
