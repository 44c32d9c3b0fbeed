/*
 * Base codec that turns values into byte arrays through a ByteBuffer. Subclasses only read from
 * and write to the buffer. Decode reads from pos to the end of the array. Encode retries with a
 * doubled buffer on overflow and remembers the last encoded length as the next starting size.
 */
package app.cache.codec;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public abstract class BufferedCodec<K> implements Codec<K>
{
    private int bufferSize = 100;

    protected abstract K read(ByteBuffer input);

    protected abstract void write(K value, ByteBuffer output);

    @Override
    public final K decode(byte[] bytes, int pos)
    {
        // The buffer view covers pos to the array's end, so read sees only the encoded part.
        ByteBuffer input = ByteBuffer.wrap(bytes, pos, bytes.length - pos);
        return read(input);
    }

    @Override
    public final byte[] encode(K value)
    {
        while (true)
        {
            try
            {
                byte[] buffer = new byte[bufferSize];
                ByteBuffer output = ByteBuffer.wrap(buffer);
                write(value, output);

                ((Buffer) output).flip();
                // Example: starting at 100, a 250-byte value overflows at 100 and 200, fits in
                // 400, and sets bufferSize to 250 for the next call.
                bufferSize = output.remaining();

                // A trimmed copy is needed only when the value did not fill the buffer exactly.
                if (output.remaining() != buffer.length)
                {
                    buffer = new byte[output.remaining()];
                    output.get(buffer);
                }

                return buffer;
            }
            catch (BufferOverflowException e)
            {
                // Math.max guards a size of 0, left by encoding an empty value, since doubling 0
                // would never grow.
                bufferSize = Math.max(1, bufferSize << 1);
            }
        }
    }
}
