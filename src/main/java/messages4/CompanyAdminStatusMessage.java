/*
 * Remote error carrying a company name and an admin check result, encoded as the name followed by
 * the result's ordinal.
 */
package messages4;

import app.access.DefaultName;
import rpc.errors.RemoteException;

public final class CompanyAdminStatusMessage extends RemoteException {

    private DefaultName companyName;
    private CompanyAdminCheckResult status;

    @Override
    protected final void readCustomData(java.nio.ByteBuffer buf, int len) {
        companyName = DefaultName.read(buf);
        int idx = buf.getInt();
        // Ordinals past the known values decode as UNKNOWN; with seven constants, index 7 becomes
        // UNKNOWN.
        if (idx < CompanyAdminCheckResult.values().length)
            status = CompanyAdminCheckResult.values()[idx];
        else
            status = CompanyAdminCheckResult.UNKNOWN;
    }

    @Override
    protected final void writeCustomData(java.nio.ByteBuffer buf) {
        // Same order that readCustomData expects; both fields must be set before writing.
        companyName.toBytes(buf);
        buf.putInt(status.ordinal());
    }

    @Override
    public final short getTypeId() {
        return 1846;
    }
}
