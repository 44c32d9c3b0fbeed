/*
 * Transaction that creates a RecordedElement under a GroupRoom (the first locked element) from the
 * values held in its fields. It links the new element into the room's slots and adds it to the
 * lock set, and when mode is 1 it also submits a TimestampRecord keyed by rootId to the
 * ReportBatcher. Its callback joins the lock stages. None of its fields are serialized:
 * writeFields writes a zero count and readFields passes every tag to readUnknownField.
 */
package app.sharing;

import app.access.KeyPair;
import app.access.MachineId;
import app.access.Period;
import app.codec2.Serializer;
import app.entity.Element;
import filefilter.RecordedElement;
import app.lock.rule.TargetFinder;
import app.metadata.NameListMessage;
import app.queue.Transaction;
import app.transaction.LockSet;
import app.message.TimestampRecord;
import app.reports.ReportBatcher;
import clearance2.GroupRoom;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CreateItemTransaction extends Transaction {
  private byte mode;
  private String path;
  private String title;
  private NameListMessage source;
  private KeyPair parent;
  private TargetFinder callback;
  private KeyPair created;
  private long size;
  private Period options;
  private MachineId kind;

  public final void addStages(ArrayList<TargetFinder> list) {
    super.addStages(list);
    list.add(this.callback);
  }

  protected final void applyTransition(LockSet lockSet) {
    Element[] paramLockSet = lockSet.getEntries();
    GroupRoom groupRoom = (GroupRoom)paramLockSet[0];
    // Every constructor argument comes straight from a field. created is taken from the new
    // record's key pair, and the assertion checks that its element matches type code 30; it runs
    // only when assertions are enabled.
    RecordedElement recorded = new RecordedElement(groupRoom, this.parent, this.kind, this.title, this.path, this.mode, this.options, source, this.size);
    this.created = recorded.getKeyPair();
    assert this.created.getElement().matchesType((byte)30);

    lockSet.addElement(recorded);
    groupRoom.getSlots().addChild(this.created.getElement());
    // Only mode 1 submits a report, and its sort key comes from rootId rather than from the new
    // record.
    if (this.mode == 1) {
      ReportBatcher.submit(new TimestampRecord(rootId.toSortKey()));
    }

  }

  public final short getTypeId() {
    return 226;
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
