/*
 * Transaction that attaches a text comment to an entry. It creates a NamedFilterRecord holding the
 * text, links that record into the entry, and pulls the record and the node's journal record into
 * the lock set. accept then sends the entry key, the first lock target, the created comment and
 * the recorded changes to a MessageVisitor, and a ForwardingCallback relays the reply.
 * notifyChanges publishes COMMENT_CHANGED and, once the transaction is completed, starts an
 * UpdateLinkTransaction with adding set to true.
 */
package app.sharing;

import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.Privilege;
import app.activity.Record;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.BaseEntry;
import events2.EventSink;
import filefilter.NamedFilterRecord;
import app.lock.rule.TargetFinder;
import app.transaction3.SearchQuery;
import app.locks.LockEntry;
import app.queue.Transaction;
import app.serial.reader.BaseMessage;
import app.resources.Messages;
import app.transaction.LockSet;
import protocol.messages.MessageVisitor;
import protocol.messages.StatusNoticeHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class CommentTransaction extends Transaction {
  private ElementKey commentValue;
  private String commentText;
  private SearchQuery commentInfo;

  /**
   * commentInfo is appended as an extra lock stage after the superclass's stages.
   */
  public final void addStages(ArrayList<TargetFinder> paramArrayList) {
    super.addStages(paramArrayList);
    paramArrayList.add(this.commentInfo);
  }

  protected final boolean isRetryable() {
    return false;
  }

  public final String getDisplayName() {
    return Messages.translate("Transaction.103");
  }

  /**
   * The comment's owner is added to the entry's members before the comment joins the lock set.
   * recordChanges runs last, so both added elements are already in the lock set when it is called.
   */
  protected final void applyTransition(LockSet paramLockSet) {
    BaseEntry element = (BaseEntry)(paramLockSet.getEntries())[0];
    NamedFilterRecord commentElement = new NamedFilterRecord(element, this.commentText);
    element.addMember(commentElement.getOwner());
    paramLockSet.addElement(commentElement);
    // The journal record of the entry's node also joins the lock set, ahead of recordChanges.
    paramLockSet.addElement(element.resolveNode(paramLockSet).getLockTarget());
    recordChanges(element, paramLockSet);
  }

  /**
   * Asks for the COMMENT privilege alone, whatever elements are passed in.
   */
  protected final Privilege[] toLevels(Element[] paramArrayOfElement) {
    return new Privilege[] { Privilege.COMMENT };
  }

  /**
   * Expects the store to hold the BaseEntry at getElements()[0] and the NamedFilterRecord created
   * in applyTransition at getCreatedElements()[0]. If either array is empty, the indexing throws.
   * The owner of paramLocalId is passed as the last argument.
   */
  public final void accept(MessageVisitor paramMessageVisitor, Record paramLocalId, StatusNoticeHandler paramStatusNoticeHandler) {
    app.transaction.Transaction transaction = this.store;
    Element[] arrayOfElement = transaction.getElements();
    LockEntry lockEntry = transaction.getTargets()[0];
    BaseEntry baseEntry = (BaseEntry)arrayOfElement[0];
    NamedFilterRecord commentElement = (NamedFilterRecord)this.store.getCreatedElements()[0];
    paramMessageVisitor.visitDataRecord(new ForwardingCallback(this, paramStatusNoticeHandler), baseEntry.getElementKey(), lockEntry, commentElement, getChanges(), paramLocalId, paramLocalId.owner);
  }

  /**
   * The follow-up UpdateLinkTransaction starts only when completed is set. It gets a reference to
   * the entry and the owner of the first element in the second array.
   */
  protected final void notifyChanges(Element[] paramArrayOfElement1, Element[] paramArrayOfElement2, EventSink paramEventSink) {
    BaseEntry baseEntry = (BaseEntry)paramArrayOfElement1[0];
    paramEventSink.publish(baseEntry, ElementEvent.COMMENT_CHANGED);
    if (this.completed)
      (new UpdateLinkTransaction(this.session, baseEntry.createRef(), paramArrayOfElement2[0].getOwner(), true)).activate();
  }

  public final short getTypeId() {
    return 103;
  }

  /**
   * Tags are matched by exact int value, and each known tag overwrites its field. If a tag appears
   * twice, the last value read wins.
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
        case -1448757424:
          this.commentText = Serializer.readString(in);
          break;
        case -880905839:
          this.commentValue = ElementKey.read(in);
          break;
        case -646508472:
          this.commentInfo = (SearchQuery) BaseMessage.deserialize(in);
          break;
        default:
          readUnknownField(in, wireType, leftFrame, c);
          break;
      }
      readExtraField(in, frameBytes, wireType, leftFrame);
    }
    return c + 1;
  }

  /**
   * Writes commentInfo, then commentText, then commentValue, each only when non-null. readFields
   * dispatches by tag, so its case order need not match this order.
   */
  public final int writeFields(ByteBuffer bb) {
    int totalBytes = super.writeFields(bb);
    byte count = 0;
    int fieldCountPos = writeLengthPlaceholder(bb);
    if (commentInfo != null) {
      count += 1;
      int pos = writeHeaderPlaceholder(bb, -646508472);
      commentInfo.toBytes(bb);
      patchLength(bb, pos);
    }
    if (commentText != null) {
      count += 1;
      int pos = writeHeaderPlaceholder(bb, -1448757424);
      Serializer.writeString(commentText, bb);
      patchLength(bb, pos);
    }
    if (commentValue != null) {
      count += 1;
      int pos = writeHeaderPlaceholder(bb, -880905839);
      commentValue.write(bb);
      patchLength(bb, pos);
    }
    writeFieldGroup(bb, count, fieldCountPos, totalBytes);
    return totalBytes + 1;
  }

  public CommentTransaction() {}
}
