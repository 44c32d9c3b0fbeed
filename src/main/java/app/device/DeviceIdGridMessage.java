/*
 * Carries a possibly ragged two-dimensional array of device ids plus an array of device states,
 * and hands both to a StatesListener through setStates when handled. On the wire, after the base
 * fields, each array is a presence byte followed by counts and elements. The grid writes its row
 * count, then for each row a column count and that row's ids. The states write a count and then
 * each state. The buffer constructor reads this layout in the same order and validates every count
 * with checkedCount before allocating.
 */
package app.device;

import app.codec2.Serializer;
import com.lanladex.device.DeviceId;
import com.lanladex.device.DeviceState;
import com.lanladex.device.StatesListener;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DeviceIdGridMessage extends BaseMessage {

   private DeviceId[][] deviceIdGrid;
   private DeviceState[] statuses;

   /**
    * Keeps references to the passed arrays, so later changes to them show up in handle and
    * toBytes.
    */
   public DeviceIdGridMessage(DeviceId[][] deviceIdGrid, DeviceState[] statuses) {
	   this.deviceIdGrid=deviceIdGrid;
	   this.statuses=statuses;
   }

   @Override
public final void handle(Object handler) {
      ((StatesListener)handler).setStates(this.deviceIdGrid, this.statuses);
   }

   @Override
public final byte getType() {
      return 15;
   }
   public DeviceIdGridMessage(ByteBuffer inBuffer) {
      super(inBuffer);
      assert(inBuffer != null);
      if (inBuffer.get() == 0) {
         this.deviceIdGrid = null;
      } else {
         // Example: a grid of two rows, holding one id and no ids, is read as presence 1, count 2,
         // count 1, one DeviceId, then count 0.
         int rowCount = checkedCount(Serializer.readInt(inBuffer), inBuffer);
         this.deviceIdGrid = new DeviceId[rowCount][];

         for (int row = 0; row < rowCount; ++row) {
            // Rows may differ in length, so each row carries its own column count.
            int columnCount = checkedCount(Serializer.readInt(inBuffer), inBuffer);
            DeviceId[] ids = new DeviceId[columnCount];

            for (int column = 0; column < columnCount; ++column) {
               ids[column] = DeviceId.readFromBuffer(inBuffer);
            }

            this.deviceIdGrid[row] = ids;
         }
      }

      if (inBuffer.get() == 0) {
         this.statuses = null;
      } else {
         int statusCount = checkedCount(Serializer.readInt(inBuffer), inBuffer);
         this.statuses = new DeviceState[statusCount];

         for (int index = 0; index < statusCount; ++index) {
            this.statuses[index] = DeviceState.readFrom(inBuffer);
         }
      }
   }

   /**
    * Rejects negative counts, and counts above the bytes left in the buffer, with
    * BufferUnderflowException. This bounds every array allocation by the size of the remaining
    * input. A count of 0 is accepted and gives an empty array.
    */
   private static int checkedCount(int count, ByteBuffer inBuffer) {
      if (count < 0 || count > inBuffer.remaining()) {
         throw new BufferUnderflowException();
      }
      return count;
   }

   @Override
public void toBytes(ByteBuffer outBuffer) {
      super.toBytes(outBuffer);
      assert(outBuffer != null);
      if (this.deviceIdGrid == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         // The row count comes before the rows, matching the order the constructor expects.
         Serializer.writeInt(this.deviceIdGrid.length, outBuffer);
         DeviceId[][] grid = this.deviceIdGrid;
         int rowCount = grid.length;

         for (int row = 0; row < rowCount; ++row) {
            DeviceId[] ids = grid[row];
            Serializer.writeInt(ids.length, outBuffer);
            DeviceId[] rowIds = ids;
            int idCount = ids.length;

            for (int column = 0; column < idCount; ++column) {
               DeviceId id = rowIds[column];
               id.toBytes(outBuffer);
            }
         }
      }

      if (this.statuses == null) {
         outBuffer.put((byte)0);
      } else {
         outBuffer.put((byte)1);
         Serializer.writeInt(this.statuses.length, outBuffer);
         DeviceState[] states = this.statuses;
         int stateCount = states.length;

         for (int index = 0; index < stateCount; ++index) {
            DeviceState state = states[index];
            state.writeTo(outBuffer);
         }
      }
   }

   @Override
public String toString() {
      String result = super.toString();
      // Prints the row count, then each non-null row with its length and ids. A null grid or a
      // null status array adds nothing to the output.
      if (deviceIdGrid != null) {
         result += "\t\tDeviceId[][" + deviceIdGrid.length + "]:\n";
      for (DeviceId[] ids : this.deviceIdGrid) {
        if (ids!=null) {
                 result += "\t\t\tDeviceId[" + ids.length + "]:\n";
              for (DeviceId id : ids) {
                 result += "\t\t\t\tvar7: " + id + "\n";
              }
           }
        }
      }
      if (statuses != null) {
         result += "\t\tEDeviceStatus[" + statuses.length + "]:\n";
         for (DeviceState status : statuses) {
           result += "\t\t\tvar8: " + status + "\n";
        }
      }

      return result;
   }
}
