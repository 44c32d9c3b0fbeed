/*
 * Builds a broadcast device message with an optional start signature, an optional public key and
 * an optional end signature, in that order on the wire after the base fields. Each field is
 * preceded by a presence byte. The constructor and toBytes must keep the same three-field order,
 * or a reader would decode one field as another. Through AlertListener it receives certificate
 * data from onCertificate, which CertificateBlockPartMessage.handle calls, and wraps that data in
 * a new CertificateBlockPartMessage.
 */
package app.device;

import app.certificate.RawBlob;
import app.common.PartitionKey;
import app.crypto.PublicKey;
import app.lock.request.Signature2;
import com.lanladex.device.AlertListener;

import java.nio.ByteBuffer;

public class CertificateBlockMessage extends BaseDeviceMessage
   implements AlertListener {

   /**
    * Each onCertificate call replaces it. It is left out of toBytes and toString, so it does not
    * survive a serialization round trip.
    */
   private CertificateBlockPartMessage certificateWrapper;
   private Signature2 startMarker;
   private PublicKey asymmetricKey;
   private Signature2 endMarker;

   @Override
public final byte getType() {
      return 20;
   }

   @Override
public final boolean isBroadcast() {
      return true;
   }

   @Override
public final void onCertificate(RawBlob certificateData) {
      certificateWrapper = new CertificateBlockPartMessage(certificateData);
   }

   @Override
public final PartitionKey getKey() {
      // All instances share one partition key, regardless of their markers or key.
      return PartitionKey.ZERO;
   }

   public CertificateBlockMessage(ByteBuffer inBuffer) {
      super(inBuffer);
      assert(inBuffer != null);
      // Any nonzero presence byte counts as present, although toBytes writes 1 for each present
      // field.
      if (inBuffer.get() == 0) {
         startMarker = null;
      } else {
         startMarker = Signature2.read(inBuffer);
      }

      if (inBuffer.get() == 0) {
         asymmetricKey = null;
      } else {
         asymmetricKey = PublicKey.decode(inBuffer);
      }

      if (inBuffer.get() == 0) {
         endMarker = null;
      } else {
         endMarker = Signature2.read(inBuffer);
      }

   }

   @Override
public void toBytes(ByteBuffer outBuffer) {
      super.toBytes(outBuffer);
      assert(outBuffer != null);
      if (startMarker == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         startMarker.write(outBuffer);
      }

      if (asymmetricKey == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         asymmetricKey.writeTo(outBuffer);
      }

      if (endMarker == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         endMarker.write(outBuffer);
      }

   }

   @Override
public String toString() {
      String result = super.toString();

      result += "\t\taaaSignatureStartMarker: " + startMarker + "\n";
      result += "\t\tasymmetricpublickey1: " + asymmetricKey + "\n";
      result += "\t\tzzzSignatureEndMarker: " + endMarker + "\n";
      return result;
   }
}
