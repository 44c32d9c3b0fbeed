/*
 * Transaction that adds or removes a link entry in a room's FilterMap. The lock target is the key
 * in the room's slot 28, or the room itself when that slot is empty. If the locked element is
 * still the GroupRoom, a new FilterMap is created, attached to the room's slots and added to the
 * lock set; otherwise the locked element is the FilterMap itself. After completion, the listener
 * is told the comment for link changed, and only link is serialized.
 */
package app.sharing;

import app.access.ElementKey;
import app.access.Link;
import app.entity.Element;
import app.entity.SessionView;
import filefilter.FilterMap;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.notify.NotificationListener;
import app.resources.Messages;
import app.transaction.LockSet;
import app.codec2.Serializer;
import clearance2.GroupRoom;
import java.nio.ByteBuffer;

public final class UpdateLinkTransaction extends Transaction {
  private Link link;
  private ElementKey target;
  private boolean adding;

  /**
   * The room comes from the session, and its lock target is worked out before the link fields are
   * set.
   */
  public UpdateLinkTransaction(SessionView paramSession, Link paramLink, ElementKey paramElementKey, boolean paramBoolean) {
    this(paramSession.getRoom());
    this.link = paramLink;
    this.target = paramElementKey;
    this.adding = paramBoolean;
  }

  /**
   * Passes the room's session, the room's user and a one-key array holding the lock target to the
   * superclass.
   */
  private UpdateLinkTransaction(GroupRoom paramGroupRoom) {
    super(paramGroupRoom.getSession(), paramGroupRoom.getUser(), new ElementKey[] { linkTarget(paramGroupRoom) });
  }

  // Key held in the room's slot 28, or the room's own key when that slot is empty.
  private static ElementKey linkTarget(GroupRoom paramGroupRoom) {
    ElementKey slotKey = paramGroupRoom.getSlots().getChild((byte)28);
    return (slotKey == null) ? paramGroupRoom.getOwner() : slotKey;
  }

  public final String getDisplayName() {
    return Messages.translate("Transaction.168");
  }

  protected final void applyTransition(LockSet paramLockSet) {
    Element element = (paramLockSet.getEntries())[0];
    FilterMap filterMap;
    if (element instanceof GroupRoom) {
      GroupRoom groupRoom = (GroupRoom) element;
      filterMap = new FilterMap(groupRoom);
      groupRoom.getSlots().addChild(filterMap.getOwner());
      paramLockSet.addElement(filterMap);
    }
    else {
      filterMap = (FilterMap)element;
    }

    // Adding stores link under target. Removing needs only target, so link may be null in that
    // case.
    if (this.adding)
      filterMap.putEntry(this.link, this.target);
    else
      filterMap.removeEntry(this.target);
  }

  public final short getTypeId() {
    return 168;
  }

  /**
   * Synchronized. The listener receives link after the superclass's completion handling, whether
   * the transaction was adding or removing.
   */
  public final synchronized void onCompleted(MetaTransactionResponse paramMetaTransactionResponse, NotificationListener paramNotificationListener) {
    super.onCompleted(paramMetaTransactionResponse, paramNotificationListener);
    paramNotificationListener.onCommentChanged(this.link);
  }

  public UpdateLinkTransaction() {}

  /**
   * Only the link tag sets a field. target and adding keep their defaults, null and false, on a
   * deserialized instance.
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
	        case 3143036:
	          this.link = Link.read(in);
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

	    int fieldCountPos = writeLengthPlaceholder(bb);
	    if (link != null) {
	      count++;
	      int pos = writeHeaderPlaceholder(bb, 3143036);
	      link.write(bb);
	      patchLength(bb, pos);
	    }

	    writeFieldGroup(bb, count, fieldCountPos, totalBytes);
	    return totalBytes + 1;
	  }
}
