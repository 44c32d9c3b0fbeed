/*
 * Transaction that sets the description of the first locked element, cast to GroupElement, to
 * name. name is not serialized: writeFields writes a zero field count and readFields treats every
 * tag as unknown.
 */
package app.sharing;

import app.codec2.Serializer;
import app.entity.Element;
import app.group.GroupElement;
import app.queue.Transaction;
import app.resources.Messages;
import app.transaction.LockSet;
import java.nio.ByteBuffer;

public final class SetNameTransaction extends Transaction {
  private String name;

  public final String getDisplayName() {
    return Messages.translate("Transaction.146");
  }

  /**
   * The element at index 0 must be a GroupElement, or the cast throws ClassCastException. A null
   * name is passed on unchanged.
   */
  protected final void applyTransition(LockSet paramLockSet) {
    Element[] arrayOfElement = paramLockSet.getEntries();
    ((GroupElement)arrayOfElement[0]).setDescription(this.name);
  }

  public final short getTypeId() {
    return 146;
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
  
  public final int writeFields(ByteBuffer bb) {
	    int totalBytes = super.writeFields(bb);
	    byte count = 0;

	    int fieldCountPos = writeLengthPlaceholder(bb);
	    writeFieldGroup(bb, count, fieldCountPos, totalBytes);
	    return totalBytes + 1;
	  }

  public SetNameTransaction() {}
}
