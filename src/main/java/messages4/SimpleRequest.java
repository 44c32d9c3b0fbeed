/*
 * Request message with type id 1807, built from a buffer or empty.
 */
package messages4;

public final class SimpleRequest extends BaseRequest {

    @Override
    public final short getTypeId() {
        return 1807;
    }

    public SimpleRequest(java.nio.ByteBuffer buf) {
        super(buf);
    }

    public SimpleRequest() {
    }
}
