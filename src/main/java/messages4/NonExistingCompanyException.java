/*
 * Remote error with type id 1841 naming a company that was not found. The name is its only
 * payload, and its messages are built from a translated key.
 */
package messages4;

import app.access.DefaultName;
import app.resources.CommonMessages;
import app.resources.Locales;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public final class NonExistingCompanyException extends RemoteException {
    private DefaultName companyName;

    public NonExistingCompanyException() {
        // Defaults the name to DefaultName.UNSPECIFIED, so writeCustomData has a name to write.
        this(DefaultName.UNSPECIFIED);
    }

    private NonExistingCompanyException(DefaultName x) {
        companyName = x;
    }

    public NonExistingCompanyException(ByteBuffer buf) {
        super(buf);
    }

    @Override
    protected final void readCustomData(ByteBuffer buf, int n) {
        // Replaces the default name with the one read from the buffer; the length argument is
        // unused.
        companyName = DefaultName.read(buf);
    }

    @Override
    protected final void writeCustomData(ByteBuffer buf) {
        companyName.toBytes(buf);
    }

    @Override
    public final short getTypeId() {
        return 1841;
    }

    @Override
    public final String getMessage() {
        return CommonMessages.translate("NonExistingCompanyException.Message",
                Locales.DEFAULT_LOCALE, new Object[]{companyName});
    }

    @Override
    public final String getLocalizedMessage() {
        return CommonMessages.translate("NonExistingCompanyException.Message",
                companyName);
    }
}
