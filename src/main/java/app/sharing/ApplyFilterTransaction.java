/*
 * Transaction that installs an entry-list filter on the first locked element, which it casts to
 * FilterAction. The filter is its only serialized field. writeFields emits it under one int tag
 * when it is non-null, and readFields restores it from that same tag while passing any other tag
 * to readUnknownField.
 */
package app.sharing;

import app.codec2.Serializer;
import app.entity.Element;
import filefilter.FilterAction;
import app.metadata.EntryListMessage;
import app.queue.Transaction;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import java.nio.ByteBuffer;

public final class ApplyFilterTransaction extends Transaction {
  private EntryListMessage filter;

  /**
   * The lock set's first entry must be a FilterAction, or the cast throws ClassCastException. If
   * the filter was never set or read, the null is passed to setFilterList unchanged.
   */
  protected final void applyTransition(LockSet paramLockSet) {
    Element[] arrayOfElement = paramLockSet.getEntries();
    FilterAction filterAction = (FilterAction)arrayOfElement[0];
    filterAction.setFilterList(this.filter);
  }

  public final short getTypeId() {
    return 245;
  }

  /**
   * Reads a one-byte field count, then for each field a wire type, an int tag and the body. The
   * body's start position is kept so it can be handed to readExtraField after the switch.
   */
  public final int readFields(ByteBuffer in) {
	    int c = super.readFields(in);
	    byte fields = in.get();
	    for (int i = 0; i < fields; i++) {
	      int wireType = Serializer.readWireType(in);
	      int leftFrame;
	      leftFrame = in.getInt();
	      int frameBytes = in.position();
	      switch (leftFrame) {
	        case -1553550526:
	          this.filter = ((EntryListMessage)BaseMessage.deserialize(in));
	          break;
	        default:
	          readUnknownField(in, wireType, leftFrame, c);
	          break;
	      }
	      readExtraField(in, frameBytes, wireType, leftFrame);
	    }
	    return c + 1;
	  }
  
  public final int writeFields(ByteBuffer bb) {
	    int totalBytes = super.writeFields(bb);
	    byte count = 0;

	    // Reserves the slot for the field count, which writeFieldGroup fills once the fields are
	    // written. A null filter therefore gives a count of zero.
	    int fieldCountPos = writeLengthPlaceholder(bb);
	    if (filter != null) {
	      count++;
	      int pos = writeHeaderPlaceholder(bb, -1553550526);
	      filter.toBytes(bb);
	      patchLength(bb, pos);
	    }

	    writeFieldGroup(bb, count, fieldCountPos, totalBytes);
	    return totalBytes + 1;
	  }

  public ApplyFilterTransaction() {}
}
