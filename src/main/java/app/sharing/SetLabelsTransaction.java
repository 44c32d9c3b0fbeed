/*
 * Transaction that replaces the attributes of the first locked entry with its labels array. labels
 * is not serialized, so writeFields writes a zero field count and readFields treats every tag as
 * unknown.
 */
package app.sharing;

import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.queue.Transaction;
import app.resources.Messages;
import app.transaction.LockSet;
import app.access.NamedEntity;
import java.nio.ByteBuffer;

public final class SetLabelsTransaction extends Transaction {
  private NamedEntity[] labels;

  public final String getDisplayName() {
    return Messages.translate("Transaction.109");
  }

  protected final void applyTransition(LockSet paramLockSet) {
    Element[] arrayOfElement = paramLockSet.getEntries();
    BaseEntry baseEntry = (BaseEntry)arrayOfElement[0];
    // The array is passed as a whole, and a null labels is handed over unchanged.
    baseEntry.setAttributes(this.labels);
  }

  public final short getTypeId() {
    return 109;
  }

  /**
   * Reads a one-byte count, then for each field a wire type and an int tag, leaving the body to
   * readUnknownField and readExtraField. The result is the superclass's plus one.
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

  public SetLabelsTransaction() {}
}
