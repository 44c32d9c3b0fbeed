/*
 * Converts LocalFile objects to and from byte arrays for a cache codec. decode wraps the bytes
 * from offset to the end and passes them, with the cache context, to LocalFile.create. encode
 * writes into one ByteBuffer that this instance keeps between calls. That buffer starts at 1024
 * bytes and doubles each time writeTo overflows, and the written bytes are then copied out.
 */
package app.content;

import app.cache.codec.Codec;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import localcache.LocalFileCache;

public final class BufferEncoder
    implements Codec
{
    public final Object decode(
        byte[] buffer,
        int offset
    ) {
        return LocalFile.create(
            this.context,
            ByteBuffer.wrap(
                buffer,
                offset,
                buffer.length - offset
            )
        );
    }

    public final byte[] encode(
        Object obj
    ) {
        return encode((LocalFile) obj);
    }

    public BufferEncoder(
        LocalFileCache context )
    {
        this.context = context;

        buffer = ByteBuffer.allocate(1024);
    }

    /**
     * Clearing resets the position so each call writes from the start, and a buffer that has grown
     * is kept for later calls. Example: content needing 3000 bytes overflows at 1024 and at 2048,
     * then fits in 4096.
     */
    private byte[] encode(
        LocalFile content
    ) {
        ((Buffer) buffer).clear();

        while (true)
        {
            try
            {
                content.writeTo(
                    buffer
                );
            }
            catch (BufferOverflowException e)
            {
                // Content did not fit: retry with a buffer twice as large.
                ByteBuffer replacement = ByteBuffer.allocate(
                    buffer.capacity() << 1
                );

                buffer = replacement;
                continue;
            }
            break;
        }

        ((Buffer) buffer).flip();

        byte[] ret = new byte[buffer.remaining()];

        buffer.get(
            ret
        );
        return ret;
    }

    private LocalFileCache context;

    private ByteBuffer buffer;
}
