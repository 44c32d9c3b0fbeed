/*
 * Remote error type with id 5809, which PermissionMessage.readError builds when a reply's error
 * code matches.
 */
package message;

import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public final class BlockMessage extends RemoteException {

    @Override
    public final short getTypeId() {
        return 5809;
    }

public BlockMessage(ByteBuffer buffer) {
        super(buffer);
    }
}
