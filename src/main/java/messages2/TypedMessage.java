/*
 * Common base for the request messages; each reports the kind from MessageTypes.MACHINE_TYPE and
 * an isAck of true, and subclasses cannot override either.
 */
package messages2;

import app.common.RoutedMessage;

import java.nio.ByteBuffer;

public abstract class TypedMessage extends RoutedMessage {
    @Override
    public final byte getKind() {
        return MessageTypes.MACHINE_TYPE;
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        // Adds nothing to the body itself; subclasses call it first and then write their own
        // fields.
        super.toBytes(buffer);
    }

    @Override
    public final boolean isAck() {
        return true;
    }
}
