/*
 * Encodes each value as an int total length, a one-byte tag and the body; the length is patched in
 * after the body is written.
 */
package storage;

import app.cache.codec.BufferedCodec;
import app.serial.reader.BaseMessage;
import serialization.ObjectSerializer;

import java.nio.ByteBuffer;

/**
 * A codec for preference values (messages and booleans), each written with its length and a type tag.
 * 
 */
public final class PrefsValueCodec extends BufferedCodec<Object> {
    private final ObjectSerializer valueCodec = new ObjectSerializer();

    @Override
    protected final void write(final Object value, final ByteBuffer buf) {
        final int position = buf.position();
        buf.putInt(-1);
        if (value instanceof BaseMessage) {
            final BaseMessage valueMsg = (BaseMessage) value;
            buf.put((byte) 2);
            valueMsg.toBytes(buf);
        } else if (value instanceof Boolean) {
            final Boolean valueMsg = (Boolean) value;
            buf.put((byte) 100);
            buf.putShort(valueMsg ? (short) 1 : (short) 0);
        }

        // The length counts its own four bytes: a Boolean gives 4 + 1 + 2 = 7, and a value of any
        // other type writes only the placeholder, giving 4.
        final int len = buf.position() - position;
        buf.putInt(position, len);
    }

    @Override
    protected final Object read(final ByteBuffer in) {
        Object msg = null;
        in.getInt();
        final byte id = in.get();
        if (id == 2) {
            msg = this.valueCodec.readObject(in);
        } else if (id == 100) {
            final short b = in.getShort();
            // Any short other than 1 decodes as false; an unknown tag returns null.
            if (b == 1) {
                msg = Boolean.valueOf(true);
            } else {
                msg = Boolean.valueOf(false);
            }
        }
        return msg;
    }
}
