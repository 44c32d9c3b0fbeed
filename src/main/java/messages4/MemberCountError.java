/*
 * Remote error with type id 1825 for a member count over a limit, encoded as version byte 1, then
 * memberCount, then limit.
 */
package messages4;

import app.resources.Messages;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public final class MemberCountError extends RemoteException {
    private final byte version = 1;
    private int limit;
    private int memberCount;

    public MemberCountError(ByteBuffer buf) {
        super(buf);
    }

    @Override
    protected final void readCustomData(ByteBuffer buf, int len) {
        // A different first byte sends the remaining len - 1 bytes to the superclass, leaving both
        // numbers at 0.
        byte by0 = buf.get();
        if (by0 == version) {
            memberCount = buf.getInt();
            limit = buf.getInt();
        } else
            super.readCustomData(buf, len - 1);
    }

    @Override
    protected final void writeCustomData(ByteBuffer buf) {
        buf.put(version);
        buf.putInt(memberCount);
        buf.putInt(limit);
    }

    @Override
    public final String getMessage() {
        return getLocalizedMessage();
    }

    @Override
    public final String getLocalizedMessage() {
        return Messages.translate("Error.MemberCount", memberCount, limit);
    }

    @Override
    public final short getTypeId() {
        return 1825;
    }
}
