/*
 * Message of type 7 that carries an optional ValidityStatus and delivers it to a ResponseListener
 * in handle. On the wire the status is a presence byte and, when present, the form written by
 * ValidityStatus.write, which the stream constructor decodes with ValidityStatus.read.
 */
package app.device;

import app.certificate.ValidityStatus;
import com.lanladex.device.ResponseListener;

public class CertificateStatusValueMessage extends BaseMessage {

    @Override
    public final void handle(final Object o) { ((ResponseListener)o).onResponse(certificateStatus); }

    @Override
    public final byte getType() { return 7; }

    private ValidityStatus certificateStatus;

    public CertificateStatusValueMessage(ValidityStatus certificateStatus) { this.certificateStatus = certificateStatus; }

    public CertificateStatusValueMessage(final java.nio.ByteBuffer stream) {

        super(stream);

        assert(stream != null);

        // Reading depends on ValidityStatus.read accepting exactly what write produced; otherwise,
        // for a present status, later fields in the stream are misaligned.
        if (stream.get() == 0) certificateStatus = null;
        else certificateStatus = ValidityStatus.read(stream);
    }

    @Override
    public void toBytes(final java.nio.ByteBuffer stream) {
        super.toBytes(stream);

        assert(stream != null);

        if (certificateStatus == null) stream.put((byte)0);
        else {
            stream.put((byte) 1);

            certificateStatus.write(stream);
        }
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += "\t\t" + "ecertificatestatus0" + ": " + certificateStatus + "\n";
        return s;
    }
}
