/*
 * Base for response entries; it adds no fields and leaves encoding and decoding to
 * ResponseMessage.
 */
package entries;

import app.common.ResponseMessage;

import java.nio.ByteBuffer;

public abstract class EntryResponse extends ResponseMessage {

    public EntryResponse() {
    }

    public EntryResponse(final ByteBuffer in) {
        super(in);
    }

    @Override
    public void toBytes(final ByteBuffer out) {
        super.toBytes(out);
    }

}
