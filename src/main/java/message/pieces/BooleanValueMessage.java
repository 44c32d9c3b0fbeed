/*
 * Reply that carries one boolean. The buffer constructor and toBytes both go through Serializer
 * after the parent's fields, so what is written is read back in the same order. handle passes the
 * value to the waiting BooleanVisitor.
 */
package message.pieces;

import app.codec2.Serializer;
import visitor.BooleanVisitor;

import java.nio.ByteBuffer;

public class BooleanValueMessage extends PieceMessage {
    private boolean value;

    /**
     * remote must be a BooleanVisitor, otherwise the cast throws ClassCastException.
     */
    @Override
    public final void handle(Object remote) {
        ((BooleanVisitor) remote).visitBoolean(this.value);
    }

    @Override
    public final byte getType() {
        return 21;
    }

    public BooleanValueMessage(boolean value) {
        this.value = value;
    }

    public BooleanValueMessage(ByteBuffer buffer) {
        super(buffer);
        assert buffer != null;

        this.value = Serializer.readBoolean(buffer);
    }

    @Override
    public void toBytes(ByteBuffer target) {
        super.toBytes(target);
        assert target != null;

        Serializer.writeBoolean(this.value, target);
    }

    @Override
    public String toString() {
        String built = super.toString();
        built = new StringBuilder(String.valueOf(built)).append("\t\tboolean0: ").append(this.value).append("\n").toString();
        return built;
    }
}
