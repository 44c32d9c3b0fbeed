/*
 * Shared abstract base for the reply messages; both constructors and toBytes pass straight through
 * to ResponseMessage.
 */
package messages2;

import app.common.ResponseMessage;

import java.nio.ByteBuffer;

public abstract class BaseResponse extends ResponseMessage {
    public BaseResponse() {
        super();
    }

    public BaseResponse(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
    }
}
