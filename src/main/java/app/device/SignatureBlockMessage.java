/*
 * Builds a broadcast device message with an optional start signature, an optional public key and
 * an optional end signature, encoded after the base fields in that order, each behind a presence
 * byte. It can be built from a key and one signature, or parsed from a buffer, in which case the
 * two signatures are read as separate objects. As a BytesResultListener it takes bytes through
 * setResult, the callback SignatureBytesMessage.handle makes. It wraps those bytes in a
 * SignatureBytesMessage that is not serialized.
 */
package app.device;

import app.common.PartitionKey;
import app.crypto.PublicKey;
import app.lock.request.Signature2;
import com.lanladex.device.BytesResultListener;

import java.nio.ByteBuffer;

public class SignatureBlockMessage extends BaseDeviceMessage
   implements BytesResultListener {

   private SignatureBytesMessage signatureWrapper;
   private PublicKey asymmetricKey;
   private Signature2 startMarker;
   private Signature2 endMarker;

   @Override
public final byte getType() {
      return 36;
   }

   @Override
public final boolean isBroadcast() {
      return true;
   }

   @Override
public final void setResult(byte[] signatureData) {
      this.signatureWrapper = new SignatureBytesMessage(signatureData);
   }

   @Override
public final PartitionKey getKey() {
      return PartitionKey.ZERO;
   }

   /**
    * The public key is stored as given, while copy is called on the signature, so the signature
    * argument must not be null. The base part comes from the no-argument superclass constructor.
    */
   public SignatureBlockMessage(PublicKey pubKey, Signature2 signature) {
      this.asymmetricKey = pubKey;
      // both markers refer to the same copy of the signature
      this.startMarker= signature.copy();
      this.endMarker= startMarker;
   }

   public SignatureBlockMessage(ByteBuffer inBuffer) {
      super(inBuffer);
      assert(inBuffer != null);
      // The fields are read as start marker, then key, then end marker, the same order toBytes
      // writes them.
      if (inBuffer.get() == 0) {
         this.startMarker = null;
      } else {
         this.startMarker = Signature2.read(inBuffer);
      }

      if (inBuffer.get() == 0) {
         this.asymmetricKey = null;
      } else {
         this.asymmetricKey = PublicKey.decode(inBuffer);
      }

      if (inBuffer.get() == 0) {
         this.endMarker = null;
      } else {
         this.endMarker = Signature2.read(inBuffer);
      }

   }

   @Override
public void toBytes(ByteBuffer outBuffer) {
      super.toBytes(outBuffer);
      assert(outBuffer != null);
      if (this.startMarker == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         this.startMarker.write(outBuffer);
      }

      if (this.asymmetricKey == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         this.asymmetricKey.writeTo(outBuffer);
      }

      // When the key-and-signature constructor built this object, the same signature object is
      // written twice, once as the start marker and once as the end marker.
      if (this.endMarker == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         this.endMarker.write(outBuffer);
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
