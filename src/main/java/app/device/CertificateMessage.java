/*
 * Builds a broadcast device message with an optional public key followed by an optional element
 * key, each encoded as a presence byte and then the value, after the base message fields. Reading
 * in the constructor and writing in toBytes follow the same key-then-element order. Through
 * NotifyListener it takes certificate data from onCertificate and keeps it in a
 * CertificateDataMessage, which toBytes does not write.
 */
package app.device;

import app.access.ElementKey;
import app.certificate.RawBlob;
import app.common.PartitionKey;
import app.crypto.PublicKey;
import com.lanladex.device.NotifyListener;

import java.nio.ByteBuffer;

public class CertificateMessage extends BaseDeviceMessage
   implements NotifyListener {

   private CertificateDataMessage certificateWrapper;
   private PublicKey asymmetricKey;
   private ElementKey elementKey;

   @Override
public final byte getType() {
      return 28;
   }

   @Override
public final boolean isBroadcast() {
      return true;
   }

   @Override
public final void onCertificate(RawBlob certificateData) {
      certificateWrapper = new CertificateDataMessage(certificateData);
   }

   /**
    * All instances return the same partition key, whatever their fields hold.
    */
   @Override
public final PartitionKey getKey() {
      return PartitionKey.ZERO;
   }

   public CertificateMessage(ByteBuffer inBuffer) {
      super(inBuffer);
      assert(inBuffer != null);
      if (inBuffer.get() == 0) {
         asymmetricKey = null;
      } else {
         asymmetricKey = PublicKey.decode(inBuffer);
      }

      // The element key's presence byte is read only after the public key section has been fully
      // consumed, because both sections advance one shared buffer position.
      if (inBuffer.get() == 0) {
         elementKey = null;
      } else {
         elementKey = ElementKey.read(inBuffer);
      }

   }

   @Override
public void toBytes(ByteBuffer outBuffer) {
      super.toBytes(outBuffer);
      assert(outBuffer != null);
      if (asymmetricKey == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         asymmetricKey.writeTo(outBuffer);
      }

      if (elementKey == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         elementKey.write(outBuffer);
      }

   }

   @Override
public String toString() {
      String result = super.toString();

      result += "\t\tasymmetricpublickey1: " + asymmetricKey + "\n";
      result += "\t\telementkey2: " + elementKey + "\n";
      return result;
   }
}
