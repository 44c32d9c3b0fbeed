/*
 * Removes a source member from a folder and, once completed, starts an UpdateLinkTransaction for
 * that source. It is never retried, demands no privileges through toLevels, and depends on the
 * source key. dispatch sends it normally when the folder's effective level allows write. Otherwise
 * it sends a query reply through a ForwardingListener carrying the destination, the first lock
 * target and the source. After unlocking, a comment-changed event is always published for the
 * folder. Source and destination are the serialized fields, each written only when set and under
 * its own id.
 */
package app.sharing;

import app.fault.FacadeBaseException;
import app.access.ElementKey;
import app.access.Privilege;
import app.activity.Record;
import app.codec2.Serializer;
import errors.ConnectionError;
import errors.ElementException;
import app.entity.Element;
import app.entity2.BaseEntry;
import events2.EventSink;
import app.queue.Transaction;
import app.access.ElementEvent;
import protocol.messages.MessageVisitor;
import protocol.messages.StatusNoticeHandler;
import app.resources.Messages;
import app.transaction.LockSet;
import app.locks.LockEntry;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

public final class MoveItemTransaction extends Transaction
{

  private ElementKey destination;
  private ElementKey source;

  @Override protected final boolean isRetryable()
  {
    return false;
  }

  @Override public final ElementKey[] getDependencyKeys()
  {
    return new ElementKey[]{source};
  }

  @Override protected final Privilege[] toLevels(Element[] elements)
  {
    // An empty array, so no privilege is demanded of any element.
    return new Privilege[0];
  }

  @Override public final String getName()
  {
    return Messages.translate("Transaction.124");
  }

  @Override protected final void applyTransition(LockSet store)
  {
    BaseEntry folder = (BaseEntry) store.getEntries()[0];
    folder.removeMember(source);
  }

  /**
   * SneakyThrows lets ElementException and FacadeBaseException escape without being declared.
   */
  @Override @SneakyThrows({ElementException.class, FacadeBaseException.class}) public final void dispatch(MessageVisitor visitor, Record record, StatusNoticeHandler handler)
      throws ConnectionError
  {
    // The fully qualified name distinguishes the lock-layer transaction held in the inherited
    // store field from the queue Transaction this class extends.
    app.transaction.Transaction s = store;
    BaseEntry folder = (BaseEntry) s.getElements()[0];
    // without write access the move is sent as a query instead
    if(folder.getEffectiveLevel().allows(Privilege.WRITE))
      super.dispatch(visitor, record, handler);
    else
    {
      LockEntry lock = s.getTargets()[0];
      // The handler is wrapped so replies and errors reach the caller's handler unchanged.
      visitor.visitQueryReply(new ForwardingListener(this, handler), folder.getUser(), destination, lock, source, folder.getSessionInfo().getTransport());
    }
  }

  @Override public final void unlockAll(Element[] locks, Element[] replies, EventSink events)
  {
    BaseEntry folder = (BaseEntry) locks[0];
    events.publish(folder, ElementEvent.COMMENT_CHANGED);
    // The link update starts only after a completed move, while the event above is published
    // either way.
    if(completed)
      new UpdateLinkTransaction(session, folder.createRef(), source, false).activate();
  }

  public MoveItemTransaction()
  {
  }

////////////////////////////////////////////////// Serializable operations

  @Override public final short getTypeId()
  {
    return 124;
  }

  @Override public final int readFields(ByteBuffer buffer)
  {
    int position = super.readFields(buffer);
    byte flag = buffer.get();
    for (int i = 0; i < flag; i++) {
      int code = Serializer.readLength(buffer);
      int id = buffer.getInt();
      int rollback = buffer.position();
      switch (id) {
        case 899131264 :
          source = ElementKey.read(buffer);
        break;
        case 1475581140 :
          destination = ElementKey.read(buffer);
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
    // Destination is written before source; the order does not matter to readFields, which selects
    // each field by its id.
    if (destination != null) {
      fields++;
      int rollback = writeHeaderPlaceholder(buffer, 1475581140);
      destination.write(buffer);
      patchLength(buffer, rollback);
    }
    if (source != null) {
      fields++;
      int rollback = writeHeaderPlaceholder(buffer, 899131264);
      source.write(buffer);
      patchLength(buffer, rollback);
    }
    writeFieldGroup(buffer, (byte) fields, offset, position);
    return position + 1;
  }
}
