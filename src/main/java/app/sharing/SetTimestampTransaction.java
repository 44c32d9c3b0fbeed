/*
 * Transaction that sets the owner of the first locked entry to the current login name, rootId and
 * timestamp. timestamp is not serialized: writeFields writes a zero field count and readFields
 * treats every tag as unknown.
 */
package app.sharing;

import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.queue.Transaction;
import app.resources.Messages;
import app.transaction.LockSet;
import java.nio.ByteBuffer;

public final class SetTimestampTransaction extends Transaction {
  private long timestamp;

  public final String getDisplayName() {
    return Messages.translate("Transaction.111");
  }

  protected final void applyTransition(LockSet paramLockSet) {
    Element[] arrayOfElement = paramLockSet.getEntries();
    BaseEntry baseEntry = (BaseEntry)arrayOfElement[0];
    // The login name is read when the transition is applied. A timestamp that was never assigned
    // is passed as 0.
    baseEntry.setOwner(getLoginName(), this.rootId, this.timestamp);
  }

  public final short getTypeId() {
    return 111;
  }

  public final int readFields(ByteBuffer in) {
	    int c = super.readFields(in);
	    byte fields = in.get();
	    for (int i = 0; i < fields; i++) {
	      int wireType = Serializer.readWireType(in);
	      int leftFrame;
	      leftFrame = in.getInt();
	      int frameBytes = in.position();
	      switch (leftFrame) {
	        default:
	          readUnknownField(in, wireType, leftFrame, c);
	          break;
	      }
	      readExtraField(in, frameBytes, wireType, leftFrame);
	    }
	    return c + 1;
	  }
  
  /**
   * Writes the superclass fields, then an empty group with a count of zero. The result is the
   * superclass's plus one.
   */
  public final int writeFields(ByteBuffer bb) {
	    int totalBytes = super.writeFields(bb);
	    byte count = 0;
	    int fieldCountPos = writeLengthPlaceholder(bb);
	    
	    writeFieldGroup(bb, count, fieldCountPos, totalBytes);
	    return totalBytes + 1;
	  }

  public SetTimestampTransaction() {}
}
