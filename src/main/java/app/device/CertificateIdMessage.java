/*
 * Device message of type 4, sent to a single target and keyed on the zero partition, whose only
 * wire field is an optional SessionTag following the base-class fields. As a BytesListener it
 * wraps bytes passed to onBytes in a ByteArrayMessage3 and keeps that wrapper in a field that
 * toBytes does not write.
 */
package app.device;

import app.certificate.SessionTag;
import app.common.PartitionKey;
import com.lanladex.device.BytesListener;

public class CertificateIdMessage extends BaseDeviceMessage implements BytesListener {

    @Override
    public final byte getType() { return 4; }

    @Override
    public final boolean isBroadcast() { return false; }

    private SessionTag certificateId;
    private ByteArrayMessage3 byteArrayValue;

    @Override
    public final void onBytes(final byte[] v) { byteArrayValue = new ByteArrayMessage3(v); }

    @Override
    public final PartitionKey getKey() { return PartitionKey.ZERO; }

    public CertificateIdMessage(final java.nio.ByteBuffer stream) {
        super(stream);

        assert(stream != null);

        // A zero presence byte leaves certificateId null; any other value makes SessionTag.read
        // consume the tag from the stream.
        if (stream.get() == 0) certificateId = null;
        else certificateId = SessionTag.read(stream);
    }

    @Override
    public void toBytes(final java.nio.ByteBuffer stream) {
        super.toBytes(stream);

        assert(stream != null);

        // Writes the presence byte before the tag so the stream constructor can tell whether a tag
        // follows.
        if (certificateId == null) stream.put((byte)0);
        else {
            stream.put((byte) 1);

            certificateId.toBytes(stream);
        }
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += "\t\t" + "certificateid1" + ": " + certificateId + "\n";
        return s;
    }
}
