package net.ixvatra;

import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

/**
 * The storage servers are switching how pieces are taken in; the upload waits and asks again.
 */
public final class PieceTransferModeException extends RemoteException {

    public PieceTransferModeException(ByteBuffer bb) {
        super(bb);
    }
}
