/*
 * Request message of type 42 that carries two ints and an optional string and expects a
 * LongStringMessage reply, which createResponse builds from the buffer. It is not broadcast and
 * uses PartitionKey.ZERO. It also implements LongStringCallback and keeps any reply passed to
 * accept as a LongStringMessage.
 */
package messages2;

import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import callbacks.LongStringCallback;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class IntPairStringMessage extends TypedMessage implements LongStringCallback {
    /**
     * True when assertions are off for this class; the null-buffer check below throws only when
     * this is false.
     */
    static final boolean assertionsDisabled;

    static {
        assertionsDisabled = !IntPairStringMessage.class.desiredAssertionStatus();
    }

    private LongStringMessage pending;
    private int firstInt;
    private int secondInt;
    private String label;

    public IntPairStringMessage(int int1, int int2, String str3) {
        this.firstInt = int1;
        this.secondInt = int2;
        this.label = str3;
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final byte getType() {
        return (byte) 42;
    }

    @Override
    public final PartitionKey getKey() {
        return PartitionKey.ZERO;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer) {
        return new LongStringMessage(buffer);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer) {
        return super.readError(buffer);
    }

    @Override
    public final void accept(long param1, String label) {
        this.pending = new LongStringMessage(param1, label);
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        // With assertions enabled, a null buffer raises AssertionError here before anything is
        // written.
        if (buffer == null) {
            if (!assertionsDisabled) {
                throw new AssertionError();
            }
        }
        // Body order is firstInt, secondInt, then a presence byte (0 for null, 1 otherwise) and
        // the string when present; a reader must follow the same order.
        Serializer.writeInt(this.firstInt, buffer);
        Serializer.writeInt(this.secondInt, buffer);
        if (this.label == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            Serializer.writeString(this.label, buffer);
        }
    }

    @Override
    public String toString() {
        String str = super.toString();
        // Each field is appended as a tab-indented line after the base text.
        str = String.valueOf(str) + "\t\tint1: " + this.firstInt + "\n";
        str = String.valueOf(str) + "\t\tint2: " + this.secondInt + "\n";
        return String.valueOf(String.valueOf(str)) + "\t\tstring3: " + this.label + "\n";
    }
}
