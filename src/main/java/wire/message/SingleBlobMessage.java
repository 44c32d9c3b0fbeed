/*
 * Reply to a whole-blob request, holding one optional blob. It is encoded as a presence byte
 * followed by the blob when present, and handle delivers it to a BlobCallback's elementUpdated.
 */
package wire.message;

import blobs.Blob;
import request.BlobCallback;
import java.nio.ByteBuffer;

public class SingleBlobMessage extends AbstractSerializableMessage {

    private Blob blobValue;

    public SingleBlobMessage(Blob a) {
        this.blobValue = a;
    }

    /**
     * The value is null when the presence byte was 0, and it is passed to the callback unchanged.
     */
    @Override
    public final void handle(Object dsi) {
        ((BlobCallback) dsi).elementUpdated(this.blobValue);
    }

    @Override
    public final byte getType() {
        return 15;
    }

    public SingleBlobMessage(ByteBuffer buf) {
        super(buf);

        assert(buf != null);
        // Byte 0 means no blob follows; any other value reads one.
        byte pres0 = buf.get();
        if (pres0 == (byte) 0) {
            this.blobValue = null;
        } else {
            this.blobValue = Blob.read(buf);
        }
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        super.toBytes(buf);

        assert(buf != null);
        if (this.blobValue == null) {
            buf.put((byte) 0);
        } else {
            buf.put((byte) 1);
            this.blobValue.writeTo(buf);
        }
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += "\t\tblob0: " + this.blobValue + "\n";

        return s;
    }
}
