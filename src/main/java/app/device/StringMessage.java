/*
 * Builds a broadcast device message that is also an ack, carrying one optional string written
 * through Serializer after a presence byte, following the base message fields. As a CloseListener
 * it reacts to onClose, the call EmptyMessage.handle makes, by storing a fresh EmptyMessage that
 * is not serialized.
 */
package app.device;

import app.codec2.Serializer;
import com.lanladex.device.CloseListener;
import app.common.PartitionKey;

import java.nio.ByteBuffer;

public class StringMessage extends BaseDeviceMessage
   implements CloseListener {

   private EmptyMessage emptyWrapper;
   private String text;

   @Override
public final byte getType() {
      return 24;
   }

   @Override
public final boolean isBroadcast() {
      return true;
   }

   @Override
public final void onClose() {
      emptyWrapper = new EmptyMessage();
   }

   @Override
public final PartitionKey getKey() {
      return PartitionKey.ZERO;
   }

   /**
    * Every instance reports itself as an ack, whatever its text.
    */
   @Override
public final boolean isAck() {
      return true;
   }

   public StringMessage(ByteBuffer inBuffer) {
      super(inBuffer);
      assert(inBuffer != null);
      // 0 means null text, and Serializer.readString runs only when the byte is nonzero. So null
      // and an empty string stay distinct on the wire.
      if (inBuffer.get() == 0) {
         text = null;
      } else {
         text = Serializer.readString(inBuffer);
      }

   }

   @Override
public void toBytes(ByteBuffer outBuffer) {
      super.toBytes(outBuffer);
      assert(outBuffer != null);
      if (text == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         Serializer.writeString(text, outBuffer);
      }

   }

   @Override
public String toString() {
      String result = super.toString();

      result += "\t\tstring1: " + text + "\n";
      return result;
   }
}
