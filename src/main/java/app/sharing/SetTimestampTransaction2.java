/*
 * Updates a RecordedElement's counter with a column, a timestamp and a period value, under type id
 * 227. The counter update itself decides whether the transition aborts. No fields of its own are
 * serialized: writeFields emits a zero-count field group, and readFields hands every field it
 * meets to the extra-field handling.
 */
package app.sharing;

import app.fault.AbortException;
import filefilter.RecordedElement;
import app.metadata.NameListMessage;
import app.access.Period;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;
import java.util.Calendar;
import app.codec2.Serializer;

public final class SetTimestampTransaction2 extends Transaction
{
  private NameListMessage column;
  private Period value;
  private Calendar timestamp;

  @Override protected final void applyTransition(LockSet store) throws AbortException
  {
    RecordedElement node = (RecordedElement) store.getEntries()[0];
    // Throws AbortException when the schedule would not change, which aborts the transition.
    node.getCounter().update(column, timestamp, value);
  }

////////////////////////////////////////////////// Serializable operations

  @Override public final short getTypeId()
  {
    return 227;
  }

  @Override public final int readFields(ByteBuffer buffer)
  {
    int position = super.readFields(buffer);
    byte flag = buffer.get();
    for (int i = 0; i < flag; i++) {
      int code = Serializer.readLength(buffer);
      // Each field's length code is read first; the default branch then reads the id and records
      // the position after it before passing the field on.
      switch (code) {
        default : {
          int id = buffer.getInt();
          int rollback = buffer.position();
          addExtraField(buffer, code, id, position);
          readExtraField(buffer, rollback, code, id);
        }
        break;
      }
    }
    return position + 1;
  }

  @Override public final int writeFields(ByteBuffer buffer)
  {
    int position = super.writeFields(buffer);

    writeFieldGroup(buffer, (byte) 0, writeLengthPlaceholder(buffer), position);
    return position + 1;
  }
}
