/*
 * Device kinds with fixed integer codes, written as a four-byte int in the buffer's byte order and
 * read back through fromValue.
 */
package device;

import java.nio.ByteBuffer;

public enum DeviceType {
    UNKNOWN(0),
    USB_DISK(1),
    NAS(2),
    PC(3),
    THUNDERBOLT_DISK(4);

    private DeviceType(int i) {
        this.value = i;
    }

    private int value;

    /**
     * A linear search over all constants. A code with no match, such as 9, maps to UNKNOWN, so it
     * is written back as 0.
     */
    public static DeviceType fromValue(int value) {
        for (DeviceType c : DeviceType.values()) {
            if (c.value == value) {
                return c;
            }
        }
        return UNKNOWN;
    }

    public final int getValue() {
        return value;
    }

    public final void write(ByteBuffer buffer) {
        buffer.putInt(value);
    }

    public static DeviceType read(ByteBuffer buffer) {
        return fromValue(buffer.getInt());
    }

}
