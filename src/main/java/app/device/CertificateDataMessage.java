/*
 * Writes its RawBlob after the base message fields as a presence byte plus the blob's own
 * encoding, and the buffer constructor reads it back in that order. It pairs with
 * CertificateMessage, whose onCertificate, reached through handle, stores the blob in a fresh
 * instance of this class.
 */
package app.device;

import app.certificate.RawBlob;
import com.lanladex.device.NotifyListener;

import java.nio.ByteBuffer;

/**
 * Carries an optional RawBlob and passes it to a NotifyListener through onCertificate when
 * handled.
 */
public class CertificateDataMessage extends BaseMessage {

   private RawBlob certificate;

   public CertificateDataMessage(RawBlob certificate) {
this.certificate=certificate;
   }

   /**
    * Casting to NotifyListener means any other handler type fails with ClassCastException.
    */
   @Override
public final void handle(Object handler) {
      ((NotifyListener)handler).onCertificate(this.certificate);
   }

   @Override
public final byte getType() {
      return 29;
   }
   public CertificateDataMessage(ByteBuffer inBuffer) {
      super(inBuffer);
      assert(inBuffer != null);
      // A 0 byte marks an absent blob; toBytes writes 1 when the blob is present.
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
