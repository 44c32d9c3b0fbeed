/*
 * Request message with type id 1808, built only from a buffer.
 */
package messages4;

public final class CompanyMessageA extends BaseRequest {
    public CompanyMessageA(java.nio.ByteBuffer buf) {
        super(buf);
    }

    @Override
    public final short getTypeId() {
        return 1808;
    }
}
