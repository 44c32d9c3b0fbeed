/*
 * Remote error base with type id 1832 carrying a voucher code behind a marker byte. Subclasses
 * reuse the final read and write methods and override only the type id.
 */
package messages4;

import app.billing.purchase.VoucherCode;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public class OptionalCompanyMessage extends RemoteException {

    private VoucherCode company;

    public OptionalCompanyMessage(ByteBuffer buf) {
        super(buf);
    }

    @Override
    protected final void readCustomData(ByteBuffer buf, int len) {
        // Marker 1 means a voucher code follows; any other value hands the remaining len - 1 bytes
        // to the superclass and leaves company null.
        byte by0 = buf.get();
        if (by0 == 1)
            company = VoucherCode.fromBuffer(buf);
        else
            super.readCustomData(buf, len - 1);
    }

    @Override
    protected final void writeCustomData(ByteBuffer buf) {
        // Always writes marker 1, so company must be set before writing.
        buf.put((byte) 1);
        company.toBytes(buf);
    }

    @Override
    public short getTypeId() {
        return 1832;
    }
}
