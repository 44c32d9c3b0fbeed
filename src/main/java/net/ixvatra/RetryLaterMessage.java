package net.ixvatra;

import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

/**
 * The storage servers are busy and ask the client to come back later.
 */
public final class RetryLaterMessage extends RemoteException {

    public RetryLaterMessage(ByteBuffer bb) {
        super(bb);
    }
}
