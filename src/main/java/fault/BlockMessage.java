package fault;

import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

/**
 * Remote error whose getTypeId value, 5805, is the code that readError checks for.
 */
public final class BlockMessage extends RemoteException {
    @Override
    public final short getTypeId() {
        return 5805;
    }

    public BlockMessage(ByteBuffer buf) {
        super(buf);
    }
}
