/*
 * Transaction that sets the source of the first locked element, cast to RecordedElement, to
 * sourceName together with the current app's info. It asks for only the WRITE privilege.
 * sourceName is not serialized: writeFields writes a zero count and readFields passes every tag to
 * readUnknownField.
 */
package app.sharing;

import app.codec2.Serializer;
import app.entity.Element;
import filefilter.RecordedElement;
import app.queue.Transaction;
import app.runtime.RuntimeContext;
import app.access.Privilege;
import app.transaction.LockSet;
import java.nio.ByteBuffer;

public class SetKeyTransaction extends Transaction {
  private String sourceName;

  protected final void applyTransition(LockSet paramLockSet) {
    Element[] paramLocal = paramLockSet.getEntries();
    RecordedElement elementBase = ((RecordedElement)paramLocal[0]);
    // The app info is read from RuntimeContext when the transition is applied, not when the
    // transaction was built.
    elementBase.setSource(RuntimeContext.currentApp().info, this.sourceName);
  }

  public final short getTypeId() {
    return 242;
  }

  protected final Privilege[] toLevels(Element[] paramArrayOfElement) {
    return new Privilege[] { Privilege.WRITE };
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
}
