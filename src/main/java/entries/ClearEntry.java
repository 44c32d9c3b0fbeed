/*
 * Payload-free response entry: it encodes only what EntryResponse writes, reports type code 5,
 * which TypeFactory maps back to this class, and handles by calling onClear on a
 * RecentsClearListener handler.
 */
package entries;

import recents.RecentsClearListener;

import java.nio.ByteBuffer;

public class ClearEntry extends EntryResponse {

    public ClearEntry() {
    }

    @Override
    public final void handle(Object handler) {
        ((RecentsClearListener) handler).onClear();
    }

    @Override
    public final byte getType() {
        return 5;
    }

    public ClearEntry(ByteBuffer in) {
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
