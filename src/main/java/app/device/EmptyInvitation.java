/*
 * Response message of type 27 with no fields, whose handle calls onStart on a StartListener;
 * DeviceInvitation implements that listener and stores a fresh instance of this class.
 */
package app.device;

import com.lanladex.device.StartListener;

import java.nio.ByteBuffer;

public class EmptyInvitation extends BaseMessage {
    @Override
    public final byte getType() {
        return 27;
    }

    @Override
    public final void handle(Object listener) {
        ((StartListener) listener).onStart();
    }

    public EmptyInvitation() {
    }

    public EmptyInvitation(ByteBuffer buffer) {
        super(buffer);
        assert buffer != null;
    }

    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        assert buffer != null;
    }

    public String toString() {
        return super.toString();
    }
}
