/*
 * Remote error with type id 1837 reporting a group count against a limit. It is encoded as a
 * version byte followed by both numbers. Only version 1 is decoded here; any other version goes to
 * the superclass.
 */
package messages4;

import app.resources.CommonMessages;
import app.resources.Locales;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public final class GroupsLimitExceededException extends RemoteException {
    /**
     * Version marker written first; readCustomData reads the numbers only when the first byte
     * matches it.
     */
    private final byte version = 1;
    private int count;
    private int limit;

    public GroupsLimitExceededException() {
    }

    public GroupsLimitExceededException(ByteBuffer buf) {
        super(buf);
    }

    @Override
    protected final void readCustomData(ByteBuffer buf, int len) {
        // For version 1 the payload is 9 bytes: 1 for the version, 4 for count, 4 for limit.
        byte by0 = buf.get();
        // On any other version, the remaining len - 1 bytes go to the superclass, and count and
        // limit stay 0.
        if (by0 == version) {
            count = buf.getInt();
            limit = buf.getInt();
        } else
            super.readCustomData(buf, len - 1);
    }

    @Override
    protected final void writeCustomData(ByteBuffer buf) {
        buf.put(version);
        buf.putInt(count);
        buf.putInt(limit);
    }

    @Override
    public final short getTypeId() {
        return 1837;
    }

    @Override
    public final String getMessage() {
        return CommonMessages.translate(
                "GroupsLimitExceededException.Message", Locales.DEFAULT_LOCALE,
                new Object[]{count});
    }

    @Override
    public final String getLocalizedMessage() {
        return CommonMessages.translate(
                "GroupsLimitExceededException.Message", count);
    }
}
