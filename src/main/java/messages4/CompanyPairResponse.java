/*
 * Remote error with type id 1838 whose payload is two company names, always written and read first
 * name first.
 */
package messages4;

import app.access.DefaultName;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public final class CompanyPairResponse extends RemoteException {

    private DefaultName firstName;
    private DefaultName secondName;

    @Override
    protected final void readCustomData(ByteBuffer buf, int len) {
        firstName = DefaultName.read(buf);
        secondName = DefaultName.read(buf);
    }

    @Override
    protected final void writeCustomData(ByteBuffer buf) {
        firstName.toBytes(buf);
        secondName.toBytes(buf);
    }

    @Override
    public final short getTypeId() {
        return 1838;
    }
}
