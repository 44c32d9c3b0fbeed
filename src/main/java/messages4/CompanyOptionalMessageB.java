/*
 * Optional-company message with type id 1833 that keeps its parent's voucher payload and changes
 * only the id.
 */
package messages4;

import java.nio.ByteBuffer;

public final class CompanyOptionalMessageB extends OptionalCompanyMessage {

    @Override
    public final short getTypeId() {
        return 1833;
    }

    public CompanyOptionalMessageB(ByteBuffer buf) {
        super(buf);
    }
}
