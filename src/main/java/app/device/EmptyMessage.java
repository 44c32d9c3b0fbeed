/*
 * Defines a message with no fields of its own, whose serialization and parsing cover only the base
 * message part. Handling it calls onClose on a CloseListener, which StringMessage implements.
 */
package app.device;

import com.lanladex.device.CloseListener;

import java.nio.ByteBuffer;

public class EmptyMessage extends BaseMessage {

   public EmptyMessage() {
   }

   /**
    * A handler that is not a CloseListener causes a ClassCastException.
    */
   @Override
public final void handle(Object handler) {
      ((CloseListener)handler).onClose();
   }

   @Override
public final byte getType() {
      return 25;
   }
   public EmptyMessage(ByteBuffer inBuffer) {
      super(inBuffer);
      assert(inBuffer != null);
   }

   @Override
public void toBytes(ByteBuffer outBuffer) {
      super.toBytes(outBuffer);
      assert(outBuffer != null);
   }

   @Override
public String toString() {
      return super.toString();
   }
}
