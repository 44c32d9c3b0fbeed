/*
 * Deprecated remote error with type id 1840 naming a company whose name is taken. Its custom
 * payload is just that name, and its message text comes from a translated key.
 */
package messages4;

import app.access.DefaultName;
import app.resources.CommonMessages;
import app.resources.Locales;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

@Deprecated
public final class CompanyNameHasBeenTakenException extends RemoteException {

    private DefaultName companyName;

    public CompanyNameHasBeenTakenException(ByteBuffer buf) {
        super(buf);
    }

    public CompanyNameHasBeenTakenException() {
    }

    @Override
    protected final void readCustomData(ByteBuffer buf, int n) {
        companyName = DefaultName.read(buf);
    }

    @Override
    protected final void writeCustomData(ByteBuffer buf) {
        companyName.toBytes(buf);
    }

    @Override
    public final short getTypeId() {
        return 1840;
    }

    @Override
    public final String getMessage() {
        return CommonMessages.translate(
                "CompanyNameHasBeenTakenException.Message", Locales.DEFAULT_LOCALE,
                new Object[]{companyName});
    }

    @Override
    public final String getLocalizedMessage() {
        return CommonMessages.translate(
                "CompanyNameHasBeenTakenException.Message",
                companyName);
    }
}
