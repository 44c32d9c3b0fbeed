/*
 * Remote exception with type id 1803, built from a serialized buffer through its parent.
 */
package app.events2;

import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public final class StatusPacket
    extends RemoteException
{
    public final short getTypeId()
    {
        return 1803;
    }

    public StatusPacket(
        ByteBuffer in
    ) {
        super(
            in
        );
    }
}
