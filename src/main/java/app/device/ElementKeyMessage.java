/*
 * Builds a broadcast device message carrying an optional public key and an optional element key,
 * each preceded by a presence byte on the wire after the base message fields. The constructor and
 * toBytes use the same key-then-element order. As a BodyListener it takes body bytes through
 * onBody, the call ElementKeyBytesMessage.handle makes. It wraps those bytes in an
 * ElementKeyBytesMessage that is neither serialized nor printed.
 */
package app.device;

import app.access.ElementKey;
import app.common.PartitionKey;
import app.crypto.PublicKey;
import com.lanladex.device.BodyListener;

import java.nio.ByteBuffer;

public class ElementKeyMessage extends BaseDeviceMessage
   implements BodyListener {

   private ElementKeyBytesMessage elementKeyWrapper;
   private PublicKey asymmetricKey;
   private ElementKey elementKey;

   @Override
public final byte getType() {
      return 34;
   }

   @Override
public final boolean isBroadcast() {
      return true;
   }

   @Override
public final void onBody(byte[] bodyData) {
      // Each call replaces the previous wrapper.
      this.elementKeyWrapper = new ElementKeyBytesMessage(bodyData);
   }

   @Override
public final PartitionKey getKey() {
      return PartitionKey.ZERO;
   }

   public ElementKeyMessage(ByteBuffer inBuffer) {
      super(inBuffer);
      assert(inBuffer != null);
      // 0 means no public key follows, and the next byte read is then the element key's presence
      // byte.
      if (inBuffer.get() == 0) {
         this.asymmetricKey = null;
      } else {
         this.asymmetricKey = PublicKey.decode(inBuffer);
      }

      if (inBuffer.get() == 0) {
         this.elementKey = null;
      } else {
         this.elementKey = ElementKey.read(inBuffer);
      }

   }

   @Override
public void toBytes(ByteBuffer outBuffer) {
      super.toBytes(outBuffer);
      assert(outBuffer != null);
      if (this.asymmetricKey == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         this.asymmetricKey.writeTo(outBuffer);
      }

      if (this.elementKey == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         this.elementKey.write(outBuffer);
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
