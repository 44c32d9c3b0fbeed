/*
 * Static helpers for the binary encodings the key classes use: copying out a buffer's remaining
 * bytes, comparing byte arrays, a variable-length signed integer, and length-prefixed UTF-8
 * strings. Each read and write advances the buffer's position, so reads must follow the order of
 * the writes.
 */
package app.codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CoderResult;

public final class BufferUtil {
    private static final Charset utf8 = Charset.forName("UTF-8");

    /**
     * Consumes the buffer up to its limit; an empty remainder gives a zero-length array.
     */
    public static byte[] readRemaining(ByteBuffer buffer) {
        final byte[] bs = new byte[buffer.remaining()];
        buffer.get(bs);
        return bs;
    }

    public static boolean bytesEqual(byte[] one, byte[] two) {
        if (one.length != two.length) {
            return false;
        }

        for (int i = 0; i < one.length; i++) {
            if (one[i] != two[i]) {
                return false;
            }
        }

        return true;
    }

    // Variable-length signed integer: 6 bits plus sign flag in the first byte, then 7-bit groups;
    // a negative byte terminates the sequence.
    public static int readCompactInt(ByteBuffer buffer) {
        final byte c = buffer.get();
        int x;
        // A negative first byte is a whole one-byte value: -c-1 gives back the stored 7 bits, with
        // 0x40 as the sign flag. Example: 5 is stored as -6 and read as 5; -3 is stored as -67,
        // giving 66 with the flag set, so -(2)-1 = -3.
        if (c < 0) {
            x = (byte) (-c - 1);
            if ((x & 0x40) != 0) {
                x = -(x ^ 0x40) - 1;
            }
        } else {
            x = (byte) (c & 0xBF);
            if (x >= 0) {
                byte b;
                int shift = 6;
                // Non-negative bytes add 7-bit groups; the first negative byte ends the value and
                // -(b+1) is its top group. Example: 100 is written as 36, -2 and read as 36 + (1
                // << 6).
                while ((b = buffer.get()) >= 0) {
                    x |= (((int) b) << shift);
                    shift += (shift == 0 ? 6 : 7);
                }
                x += ((-(b+1)) << shift);
            } else {
                x = -x - 1;
            }
            if ((c & 0x40) != 0) {
                x = -x - 1;
            }
        }
        return x;
    }

    public static void writeCompactInt(int value, ByteBuffer buffer) {
        byte b;
        if (value >= 0) {
            b = (byte) (value & 0x3F);
        } else {
            b = (byte) (value = -value - 1);
            b = (byte) ((b & 0x3F) | 0x40);
        }
        value >>= 6;
        if (value > 0) {
            buffer.put(b);
            while (value > 0x7F) {
                b = (byte) (value & 0x7F);
                value >>= 7;
                buffer.put(b);
            }
            buffer.put((byte) (-value - 1));
        } else {
            buffer.put((byte) ((-b) - 1));
        }
    }

    public static String readString(ByteBuffer in) {
        try {
            final int len = in.getInt();
            final int pos = in.limit();
            ((Buffer) in).limit(in.position() + len);
            final String str = utf8.newDecoder().decode(in).toString();
            ((Buffer) in).limit(pos);
            return str;
        } catch (CharacterCodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static void writeString(String value, ByteBuffer out) {
        final int start = out.position();
        out.putInt(0);
        CoderResult result = utf8.newEncoder().encode(CharBuffer.wrap(value), out, true);
        if (result.isOverflow()) {
            try {
                result.throwException();
            } catch (CharacterCodingException e) {
                throw new RuntimeException(e);
            }
        }

        final int end = out.position();
        int len = end - start - 4;
        out.putInt(start, len);
    }
}
