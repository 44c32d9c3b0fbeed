/*
 * Wraps an optional byte array and delivers it to a HeaderListener through onHeader when handled.
 * On the wire, after the base message fields, the array is a presence byte, then a length written
 * by Serializer, then the raw bytes.
 */
package app.device;

import app.codec2.Serializer;
import com.lanladex.device.HeaderListener;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ByteArrayMessage extends BaseMessage {

   private byte[] bytes;

   public ByteArrayMessage(byte[] bytes) {
this.bytes=bytes;
   }

   @Override
public final void handle(Object handler) {
      ((HeaderListener)handler).onHeader(this.bytes);
   }

   @Override
public final byte getType() {
      return 17;
   }
   public ByteArrayMessage(ByteBuffer inBuffer) {
      super(inBuffer);
      assert(inBuffer != null);
      if (inBuffer.get() == 0) {
         this.bytes = null;
      } else {
         // The length is checked against the bytes left, so a negative or oversized value raises
         // BufferUnderflowException before any allocation. A length of 0 yields an empty array,
         // which is distinct from null.
         int length = Serializer.readInt(inBuffer);
         if (length < 0 || length > inBuffer.remaining()) {
            throw new BufferUnderflowException();
         }
         this.bytes = new byte[length];
         inBuffer.get(this.bytes);
      }

   }

   @Override
public void toBytes(ByteBuffer outBuffer) {
      super.toBytes(outBuffer);
      assert(outBuffer != null);
      if (this.bytes == null) {
         outBuffer.put((byte)0);
      } else {
         // Example: {7, 8, 9} is written as 1, the length 3, then 7, 8, 9; a null array is a
         // single 0 byte.
         outBuffer.put((byte)1);
         Serializer.writeInt(this.bytes.length, outBuffer);
         outBuffer.put(this.bytes);
      }

   }

   @Override
public String toString() {
      String result = super.toString();

      result += "\t\tbyte0: " + bytes + "\n";
      return result;
   }
}
