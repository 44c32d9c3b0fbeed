/*
 * Base for requests sent to blob servers: fixes the kind byte to BLOB_TYPE and keeps the parent's
 * serialization.
 */
package wire.message;

import app.common.RoutedMessage;
import java.nio.ByteBuffer;

public abstract class AbstractBlobMessage extends RoutedMessage {
    @Override
    public final byte getKind() {
        return MessageTypes.BLOB_TYPE;
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        super.toBytes(buf);
    }
}
