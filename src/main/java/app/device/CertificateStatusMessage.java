/*
 * Device message of type 6, sent to a single target and keyed on the zero partition. It serialises
 * one optional SessionTag after the base-class fields. As a ResponseListener it wraps any
 * ValidityStatus it is given in a CertificateStatusValueMessage, which is held in memory only and
 * is not part of the wire form.
 */
package app.device;

import app.common.PartitionKey;
import app.certificate.SessionTag;
import app.certificate.ValidityStatus;
import com.lanladex.device.ResponseListener;

public class CertificateStatusMessage extends BaseDeviceMessage implements ResponseListener {

    @Override
    public final byte getType() { return 6; }

    @Override
    public final boolean isBroadcast() { return false; }

    private SessionTag certificateId;
    private CertificateStatusValueMessage statusValue;

    @Override
    public final void onResponse(final ValidityStatus v) { statusValue = new CertificateStatusValueMessage(v); }

    @Override
    public final PartitionKey getKey() { return PartitionKey.ZERO; }

    public CertificateStatusMessage(final java.nio.ByteBuffer stream) {
        super(stream);

        assert(stream != null);

        // The presence byte must be consumed even for null, so the stream is left positioned after
        // this message.
        if (stream.get() == 0) certificateId = null;
        else certificateId = SessionTag.read(stream);
    }

    @Override
    public void toBytes(final java.nio.ByteBuffer stream) {
        super.toBytes(stream);

        assert(stream != null);

        // Mirrors the constructor: a 0 byte for null, otherwise 1 followed by the tag's own
        // encoding.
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
