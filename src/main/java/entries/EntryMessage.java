/*
 * Base for request entries: every subclass reports TypeFactory.typeCode as its kind, and responses
 * to it are decoded through TypeFactory.create, whose result is cast to ResponseMessage.
 */
package entries;

import app.common.ResponseMessage;
import app.common.RoutedMessage;

import java.nio.ByteBuffer;

public abstract class EntryMessage extends RoutedMessage {

    @Override
    public final byte getKind() {
        return TypeFactory.typeCode;
    }

    public EntryMessage() {
    }

    public EntryMessage(ByteBuffer in) {
        super(in);
    }

    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer in) {
        return (ResponseMessage) TypeFactory.create(in);
    }
}
