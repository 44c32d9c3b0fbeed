/*
 * Request message with type id 1809, built from a buffer or empty.
 */
package messages4;

public final class CompanyMessageB extends BaseRequest {
    @Override
    public final short getTypeId() {
        return 1809;
    }

    public CompanyMessageB(java.nio.ByteBuffer buf) {
        super(buf);
    }

    public CompanyMessageB() {
    }
}
