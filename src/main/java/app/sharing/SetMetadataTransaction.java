/*
 * Records a status value and a timestamp on a RecordedElement, passing along the current
 * application's info, with shouldWrapFailure returning true. The metadata session message serves
 * as the abort hook and is the only field this class serializes. It is written under a fixed id
 * that readFields checks.
 */
package app.sharing;

import app.codec2.Serializer;
import app.lock.SessionMessage;
import app.metadata.StatusUpdate;
import app.queue.Transaction;
import app.runtime.RuntimeContext;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import filefilter.RecordedElement;
import app.resources.Messages;

import java.nio.ByteBuffer;
import java.util.Calendar;

public final class SetMetadataTransaction extends Transaction
{
  private StatusUpdate value;
  private Calendar timestamp;
  private SessionMessage metadata;

  @Override protected final boolean shouldWrapFailure()
  {
    return true;
  }

  @Override public final String getName()
  {
    return Messages.translate("Transaction.228");
  }

  @Override protected final void applyTransition(LockSet store)
  {
    RecordedElement element = (RecordedElement) store.getEntries()[0];
    // RuntimeContext.currentApp() is looked up at apply time rather than stored in the
    // transaction.
    element.recordState(RuntimeContext.currentApp().info, timestamp, value);
  }

  @Override protected final SessionMessage getAbortHook()
  {
    // Returns null when no metadata was set or read.
    return metadata;
  }

////////////////////////////////////////////////// Serializable operations

  @Override public final short getTypeId()
  {
    return 228;
  }

  public SetMetadataTransaction()
  {
  }

  @Override public final int readFields(ByteBuffer buffer)
  {
    int position = super.readFields(buffer);
    byte flag = buffer.get();
    for (int i = 0; i < flag; i++) {
      int code = Serializer.readLength(buffer);
      int id = buffer.getInt();
      int rollback = buffer.position();
      // Fields are matched by id, and any unknown id is passed to addExtraField.
      switch (id) {
        case -1420601579 :
          metadata = (SessionMessage) BaseMessage.deserialize(buffer);
        break;
        default :
          addExtraField(buffer, code, id, position);
        break;
      }
      readExtraField(buffer, rollback, code, id);
    }
    return position + 1;
  }

  @Override public final int writeFields(ByteBuffer buffer)
  {
    int position = super.writeFields(buffer);

    int fields = 0;
    int offset = writeLengthPlaceholder(buffer);
    // Written only when set; the id must match the case in readFields.
    if (metadata != null) {
      fields++;
      int rollback = writeHeaderPlaceholder(buffer, -1420601579);
      metadata.toBytes(buffer);
      patchLength(buffer, rollback);
    }
    writeFieldGroup(buffer, (byte) fields, offset, position);
    return position + 1;
  }
}
