/*
 * Reply message of type 43 that carries a long and an optional string. The buffer constructor and
 * toBytes share one layout: the long, then a presence byte, then the string only when that byte is
 * nonzero. handle passes both values to a LongStringCallback.
 */
package messages2;

import app.codec2.Serializer;
import callbacks.LongStringCallback;

import java.nio.ByteBuffer;

public class LongStringMessage extends BaseResponse {
    static final boolean assertionsDisabled;

    static {
        assertionsDisabled = !LongStringMessage.class.desiredAssertionStatus();
    }

    private long longValue;
    private String stringValue;

    public LongStringMessage(long longValue, String stringValue) {
        this.longValue = longValue;
        this.stringValue = stringValue;
    }

    /**
     * A handler that is not a LongStringCallback causes a ClassCastException.
     */
    @Override
    public final void handle(Object handler) {
        ((LongStringCallback) handler).accept(this.longValue, this.stringValue);
    }

    @Override
    public final byte getType() {
        return (byte) 43;
    }

    public LongStringMessage(ByteBuffer buffer) {
        super(buffer);
        if (buffer == null) {
            if (!assertionsDisabled) {
                throw new AssertionError();
            }
        }
        // The long has no presence byte and is always read; the string comes after a one-byte
        // flag.
        this.longValue = Serializer.readLong(buffer);
        if (buffer.get() == 0) {
            this.stringValue = null;
        } else {
            this.stringValue = Serializer.readString(buffer);
        }
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        if (buffer == null) {
            if (!assertionsDisabled) {
                throw new AssertionError();
            }
        }
        // Must mirror the buffer constructor: the long first, then 0 for a null string, or 1
        // followed by the string.
        Serializer.writeLong(this.longValue, buffer);
        if (this.stringValue == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            Serializer.writeString(this.stringValue, buffer);
        }
    }

    @Override
    public String toString() {
        String str = super.toString();
        str = String.valueOf(str) + "\t\tlong0: " + this.longValue + "\n";
        return String.valueOf(String.valueOf(str)) + "\t\tstring1: " + this.stringValue + "\n";
    }
}
