/*
 * Builds a non-broadcast device message whose only serialized field of its own is one short,
 * written and read through Serializer after the base message fields. As a PowerListener it accepts
 * onPowerChanged and keeps the flag in a BooleanMessage, which is not part of the encoding or of
 * toString.
 */
package app.device;

import app.codec2.Serializer;
import app.common.PartitionKey;
import com.lanladex.device.PowerListener;

import java.nio.ByteBuffer;

public class ShortFlagMessage extends BaseDeviceMessage
   implements PowerListener{

   private BooleanMessage flag;
   private short shortValue;

   @Override
public final byte getType() {
      return 0;
   }

   @Override
public final boolean isBroadcast() {
      return false;
   }

   @Override
public final void onPowerChanged(boolean enableOnDemand) {
      flag = new BooleanMessage(enableOnDemand);
   }

   @Override
public final PartitionKey getKey() {
      return PartitionKey.ZERO;
   }

   /**
    * Reads exactly the short and nothing more, so the buffer must hold it right after the base
    * fields.
    */
   public ShortFlagMessage(ByteBuffer inBuffer) {
      super(inBuffer);
      assert(inBuffer != null);
      this.shortValue = Serializer.readShort(inBuffer);
   }

   @Override
public void toBytes(ByteBuffer outBuffer) {
      super.toBytes(outBuffer);
      assert(outBuffer != null);
      Serializer.writeShort(shortValue, outBuffer);
   }

   @Override
public String toString() {
      String result = super.toString();

      result += "\t\tshort1: " + shortValue + "\n";
      return result;
   }
}
