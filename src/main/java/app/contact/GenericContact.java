/*
 * Contact for any type from 101 up, storing the type byte read from the buffer along with a label
 * string and a value string, in that order.
 */
package app.contact;

import app.codec2.Serializer;

import java.nio.ByteBuffer;

/**
 * A contact of a generic type, with a label and a value.
 */
public class GenericContact extends Contact {

    /**
     * Assigned from verifyType during the superclass constructor; it has no initializer, so that
     * value is not reset afterwards.
     */
    private byte type;
    private final String value, label;

    public GenericContact(ByteBuffer ois) {
        super(ois);
        label = Serializer.readString(ois);
        value = Serializer.readString(ois);
    }

    @Override
    protected final void verifyType(byte type) {
        assert type >= 101;
        this.type = type;
    }

    @Override
    public final String getIdentifier() {
        return value;
    }

    @Override
    public final byte getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) ? ((GenericContact) o).value.equals(value) : false;
    }

    @Override
    public final void writeTo(ByteBuffer oos) {
        super.writeTo(oos);
        Serializer.writeString(label, oos);
        Serializer.writeString(value, oos);
    }
}
