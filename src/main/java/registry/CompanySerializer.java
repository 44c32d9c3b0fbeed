/*
 * Value codec for the companies cache. Reading deserialises a message from the buffer and casts it
 * to SyncWorkspace; writing calls toBytes on the workspace. A buffer holding another message type
 * fails the cast with ClassCastException.
 */
package registry;

import app.profile.SyncWorkspace;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;

final class CompanySerializer extends app.cache.codec.BufferedCodec {

    final CompanyCache cache;

    CompanySerializer(CompanyCache accountCache) {
        this.cache = accountCache;
    }

    @Override
    protected final Object read(ByteBuffer buf) {
        return (SyncWorkspace) BaseMessage.deserialize(buf);
    }

    @Override
    protected final void write(Object obj, ByteBuffer buf) {
        ((SyncWorkspace) obj).toBytes(buf);
    }
}
