/*
 * Request message with type id 1810, built only from a buffer.
 */
package messages4;

public final class CompanyMessageC extends BaseRequest {
    public CompanyMessageC(java.nio.ByteBuffer buf) {
        super(buf);
    }

    @Override
    public final short getTypeId() {
        return 1810;
    }
}
