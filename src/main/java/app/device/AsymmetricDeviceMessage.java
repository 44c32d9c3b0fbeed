/*
 * Builds a broadcast device message that holds an optional public key and an optional device id,
 * stored after the base message fields. Each optional field is a presence byte followed by its own
 * encoding, and the buffer constructor reads the fields in the same order toBytes writes them. As
 * a HeaderListener it takes header bytes through onHeader, which ByteArrayMessage.handle calls
 * when given this object. It keeps those bytes wrapped in a ByteArrayMessage that is not
 * serialized.
 */
package app.device;

import app.common.PartitionKey;
import app.crypto.PublicKey;
import com.lanladex.device.DeviceId;
import com.lanladex.device.HeaderListener;

import java.nio.ByteBuffer;

public class AsymmetricDeviceMessage extends BaseDeviceMessage
   implements HeaderListener {

   /**
    * Set only by onHeader; neither toBytes, the buffer constructor nor toString touches it, so it
    * is lost on a serialization round trip.
    */
   private ByteArrayMessage byteWrapper;
   private PublicKey asymmetricKey;
   private DeviceId deviceId;

   @Override
public final byte getType() {
      return 16;
   }

   @Override
public final boolean isBroadcast() {
      return true;
   }

   @Override
public final void onHeader(byte[] asymmetricKeyData) {
      byteWrapper = new ByteArrayMessage(asymmetricKeyData);
   }

   @Override
public final PartitionKey getKey() {
      // Every instance returns the same partition key, whatever its fields hold.
      return PartitionKey.ZERO;
   }

   public AsymmetricDeviceMessage(ByteBuffer inBuffer) {
      super(inBuffer);
      assert(inBuffer != null);
      // A presence byte of 0 means absent, and any other value means the key follows. The key must
      // come before the device id, matching toBytes.
      if (inBuffer.get() == 0) {
         asymmetricKey = null;
      } else {
         asymmetricKey = PublicKey.decode(inBuffer);
      }

      if (inBuffer.get() == 0) {
         deviceId = null;
      } else {
         deviceId = DeviceId.readFromBuffer(inBuffer);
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

      if (deviceId == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         deviceId.toBytes(outBuffer);
      }

   }

   @Override
public String toString() {
      String result = super.toString();

      result += "\t\tasymmetricpublickey1: " + asymmetricKey + "\n";
      result += "\t\tdeviceid2: " + deviceId + "\n";
      return result;
   }
}
