/*
 * Transaction that checks that a versioned entry refers to an uploaded Content item and, in one
 * case, also locks the entry's folder and records the changes. It is built from a session and a
 * KeyPair, is never retried, wraps its failures, turns access-check failures into AbortException,
 * and on unlock publishes a CONTENT_CHANGED event for the first element. The item is not encoded:
 * this class adds no fields to its group, and the no-arg decoding constructor leaves item null.
 */
package app.transaction2;

import app.access.ElementEvent;
import app.access.KeyPair;
import app.access.Privilege;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity.SessionView;
import app.entity2.VersionedEntry;
import events2.EventSink;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.queue.Transaction;
import app.resources.Messages;
import store.content.Content;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

public final class MarkUploadedTransaction extends Transaction
{
	public MarkUploadedTransaction(final SessionView service, final KeyPair to, final Content item)
	{
		super((service), to.getOwner(), (to.getElement()));
		this.item = item;
	}
	
	@Override
	public final boolean isRetryable()
	{
		return (false);
	}
	
	@Override
	protected final boolean shouldWrapFailure() 
	{
		return (true);
	}
	
	@Override
	protected final void checkWriteAccess(final Privilege[] levels, final Element[] elements) throws AbortException
	{
		try 
		  {
		     // A FacadeBaseException from the parent's access check is wrapped in an
		     // AbortException, which is the only failure this method declares.
		     super.checkWriteAccess((levels), (elements));
		  } catch (final FacadeBaseException e) 
		  {
		    throw (new AbortException((e)));
		  }
	}

    @Override
    public final String getName() {
        return (Messages.translate("Transaction.153"));
    }

    @Override
    public final String toString() {
        return (new StringBuilder("Marking ").append((item)).append(" uploaded").toString());
    }

	@Override
	protected final void applyTransition(final LockSet u) throws AbortException
	{
	  final VersionedEntry i = ((VersionedEntry) u.getEntries()[0]);
	  // Captured before markUploaded, which can change the first. The current reference is complete
	  // when it names its content and key.
	  final boolean hadRef = (i.canBeRemoved() || i.getCurrentRef().isValid());
	  // An entry that does not reference the item aborts the transaction.
	  if (!i.references((item)))
	    throw (new AbortException());
	
	  // Because hadRef already includes canBeRemoved(), this branch runs only when canBeRemoved()
	  // returned false and the current reference was not valid at the first check, yet
	  // canBeRemoved() returns true now.
	  if (i.canBeRemoved() && (!hadRef))
	  {
	    // The folder joins the lock set before recordChanges is called with that set.
	    u.addElement(i.getFolder());
	    recordChanges((i), (u));
	  }
	}
	      
	@Override
	protected final void unlockAll(final Element[] elements, final Element[] non, final EventSink sink)
	  {
	    // One event is published, and only for elements[0].
	    sink.publish((elements[0]), (ElementEvent.CONTENT_CHANGED));
	  }

	private Content  item;

/*<BLOCK2>*/
/*<MACHINEGENERATED>*/

    @Override
    public final short getTypeId() {
        return (short)153;
    }

    public MarkUploadedTransaction() {
        super();
    }

    @Override
    public final int readFields(final ByteBuffer buffer) {
        int length = super.readFields(buffer);

        final byte fields = buffer.get();
        for (int fieldIndex = 0; fieldIndex < fields; ++fieldIndex) {
            final int fieldLength = Serializer.readLength(buffer);
            final int fieldId = buffer.getInt();
            final int fieldOffset = buffer.position();
            addExtraField(buffer, fieldLength, fieldId, length);
            /*<SKIP-FIELD-OTHERWISE>*/
            readExtraField(buffer, fieldOffset, fieldLength, fieldId);
        }

        length += 1;
        return length;
    }

    @Override
    public final int writeFields(final ByteBuffer encodeIn) {
        int fields = super.writeFields(encodeIn);

        byte myFields = (byte) 0;
        final int lengthOffset = writeLengthPlaceholder(encodeIn);

            writeFieldGroup(encodeIn, myFields, lengthOffset, fields);
            fields += 1;
            return fields;
    }

/*</MACHINEGENERATED>*/
/*</BLOCK2>*/
}
