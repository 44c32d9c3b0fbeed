/*
 * Wraps an int machine id that is compared, hashed and tested for equality by its value, and read
 * and written as four bytes.
 */
package app.access;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Numeric id of a machine.
 */
public class MachineId implements Serializable, Comparable {

    /**
     * Compare this {@link MachineId} with the passed one.
     *
     * @see Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(Object o) {
        MachineId pid = (MachineId) o;
        return value - pid.value;
    }

    private final int value;

    private MachineId(final int valuePassed) {
        // Besides non-negative ids, only -7 and -8 are allowed, and this is checked only when
        // assertions are enabled.
        assert valuePassed >= 0 || valuePassed == -7 || valuePassed == -8;
        value = valuePassed;
    }

    public final int getValue() {
        return value;
    }

    public final ElementKey toKey() {
        // Places the machine value between two -1 arguments to form an ElementKey.
        return new ElementKey(-1, value, (byte) -1);
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        return value;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        // Equal ids give equal hash codes, since hashCode is the value itself.
        return o instanceof MachineId && ((MachineId) o).value == value;
    }

    @Override
    public String toString() {
        return "Machine Id " + value;
    }

    public final void write(final ByteBuffer buffer) {
        buffer.putInt(value);
    }

    public static MachineId read(final ByteBuffer buffer) {
        return new MachineId(buffer.getInt());
    }
}
