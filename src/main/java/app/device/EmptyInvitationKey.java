/*
 * Response message of type 39 with no fields, whose handle calls onStop on a StopListener;
 * InvitationKeyMessage implements that listener and stores a fresh instance on each call.
 */
package app.device;

import com.lanladex.device.StopListener;

import java.nio.ByteBuffer;

public class EmptyInvitationKey extends BaseMessage {
    @Override
    public final byte getType() {
        return 39;
    }

    @Override
    public final void handle(Object listener) {
    	((StopListener) listener).onStop();
    }

    public EmptyInvitationKey() {
    }

    public EmptyInvitationKey(ByteBuffer buffer) {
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
