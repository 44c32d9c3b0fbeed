/*
 * Base for reply messages; its ByteBuffer constructor lets the parent decode its fields before a
 * subclass reads its own.
 */
package wire.message;

import app.common.ResponseMessage;
import java.nio.ByteBuffer;

public abstract class AbstractSerializableMessage extends ResponseMessage {
    public AbstractSerializableMessage() {
    }

    public AbstractSerializableMessage(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        super.toBytes(buf);
    }
}
