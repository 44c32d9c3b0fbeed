/*
 * A string stored after a type byte 1. toBytes emits the same layout that the private buffer
 * constructor consumes.
 */
package app.access;

import app.codec2.Serializer;
import app.common.BufferWriter;

import java.nio.ByteBuffer;

/**
 * A text written after a type byte.
 */
public class TextRecord implements BufferWriter {
    public static final char[] WHITESPACE = "\n\r\t".toCharArray();

    private final String text;

    public final String getText() {
        return text;
    }

    private TextRecord(final ByteBuffer b) {
        final byte type = b.get();
        // Only type 1 is expected, and this is checked only when assertions are enabled; otherwise
        // the byte is simply skipped.
        assert type == 1;
        text = Serializer.readString(b);
    }

    @Override
    public void toBytes(final ByteBuffer bb) {
        bb.put((byte) 1);
        Serializer.writeString(text, bb);
    }

    public static TextRecord read(final ByteBuffer buffer) {
        return new TextRecord(buffer);
    }
}
