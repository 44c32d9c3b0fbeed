/*
 * Payload-free response entry: only the EntryResponse header is encoded, type code 7 maps to it in
 * TypeFactory, and handling calls onReset on the handler, which must be a RecentsResetListener.
 */
package entries;

import recents.RecentsResetListener;

import java.nio.ByteBuffer;

public class ResetEntry extends EntryResponse {

    public ResetEntry() {
    }

    @Override
    public final void handle(Object handler) {
        ((RecentsResetListener) handler).onReset();
    }

    @Override
    public final byte getType() {
        return 7;
    }

    public ResetEntry(ByteBuffer in) {
        super(in);
        assert in != null;
    }

    @Override
    public void toBytes(ByteBuffer out) {
        super.toBytes(out);
        assert out != null;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
