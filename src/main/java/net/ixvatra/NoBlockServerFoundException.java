/*
 * Remote error with no fields of its own. It overrides no custom-data hooks, so RemoteException
 * alone reads and writes its body.
 */
package net.ixvatra;

import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public final class NoBlockServerFoundException extends RemoteException {
    
    public NoBlockServerFoundException(ByteBuffer bb) {
        super(bb);
    }
    
    @Override
    public final short getTypeId() {
        // Both readError methods map 5807 to this class.
        return 5807;
    }

}
