/*
 * Optional-company message with type id 1835 that keeps its parent's voucher payload and changes
 * only the id.
 */
package messages4;

import java.nio.ByteBuffer;

public final class CompanyOptionalMessageA extends OptionalCompanyMessage {

    @Override
    public final short getTypeId() {
        return 1835;
    }

    public CompanyOptionalMessageA(ByteBuffer buf) {
        super(buf);
    }
}
