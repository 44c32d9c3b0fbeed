/*
 * Optional-company message with type id 1834 that keeps its parent's voucher payload and changes
 * only the id.
 */
package messages4;

import java.nio.ByteBuffer;

public final class CompanyOptionalMessageC extends OptionalCompanyMessage {

    @Override
    public final short getTypeId() {
        return 1834;
    }

    public CompanyOptionalMessageC(ByteBuffer buf) {
        super(buf);
    }
}
