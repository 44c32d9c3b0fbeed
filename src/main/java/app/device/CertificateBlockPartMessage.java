/*
 * Serializes its RawBlob after the base message fields as a presence byte followed by the blob's
 * own encoding, and rebuilds it from a buffer in the same order. CertificateBlockMessage is its
 * counterpart: its onCertificate stores the delivered blob back in a new instance of this class.
 */
package app.device;

import app.certificate.RawBlob;
import com.lanladex.device.AlertListener;

import java.nio.ByteBuffer;

/**
 * Carries an optional RawBlob and passes it to an AlertListener through onCertificate when
 * handled.
 */
public class CertificateBlockPartMessage extends BaseMessage {

   private RawBlob certificate;

   public CertificateBlockPartMessage(RawBlob certificate) {
this.certificate=certificate;
   }

   /**
    * The handler must implement AlertListener, or the cast throws ClassCastException. A null
    * certificate is passed through as null.
    */
   @Override
public final void handle(Object handler) {
      ((AlertListener)handler).onCertificate(this.certificate);
   }

   @Override
public final byte getType() {
      return 21;
   }
   public CertificateBlockPartMessage(ByteBuffer inBuffer) {
      super(inBuffer);
      assert(inBuffer != null);
      // A 0 byte means no blob, so a null certificate written by toBytes reads back as null.
      if (inBuffer.get() == 0) {
         certificate = null;
      } else {
         certificate = RawBlob.read(inBuffer);
      }

   }

   @Override
public void toBytes(ByteBuffer outBuffer) {
      super.toBytes(outBuffer);
      assert(outBuffer != null);
      if (certificate == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         certificate.write(outBuffer);
      }

   }

   @Override
public String toString() {
      String result = super.toString();

      result += "\t\tx509certificatewrapper0: " + certificate + "\n";
      return result;
   }
}
