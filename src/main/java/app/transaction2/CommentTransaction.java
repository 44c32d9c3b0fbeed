/*
 * Transaction that marks a versioned entry as commented, but only while the entry's current
 * content still has the Hash160 given at construction. It is built from a session and a KeyPair,
 * needs the COMMENT privilege, is not retried, and has its failures wrapped. dispatch sends the
 * comment through a MessageVisitor and wraps the status callback in a ForwardingCallback. The hash
 * is the one field this class encodes: writeFields omits it when null, and readFields restores it
 * when the field is present.
 */
package app.transaction2;

import app.access.KeyPair;
import app.access.Privilege;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity.SessionView;
import app.entity2.BaseEntry;
import app.entity2.VersionedEntry;
import app.fault.AbortException;
import hashing.Hash160;
import app.locks.LockEntry;
import app.queue.Transaction;
import app.transaction.LockSet;
import app.activity.Record;
import protocol.messages.MessageVisitor;
import protocol.messages.StatusNoticeHandler;

import java.nio.ByteBuffer;

public final class CommentTransaction extends Transaction
{
    public CommentTransaction(final SessionView session, final KeyPair of, final Hash160 what) {
        // The pair's owner and element become the transaction's owner and its single target.
        super(session, of.getOwner(), ((of.getElement())));
        this.hash = what;
    }

    @Override
    public final boolean isRetryable() {
        return false;
    }

    @Override
    protected final boolean shouldWrapFailure() {
        return true;
    }

    @Override
    protected final void applyTransition(final LockSet whereTo) throws AbortException {
        final VersionedEntry i = ((VersionedEntry) whereTo.getEntries()[0]);
        // A mismatch means the entry's current content is not the one the hash identifies. For
        // example, hash H against an entry whose content key is now H' throws AbortException, and
        // nothing is marked.
        if(!i.getCurrentRef().getContent().getKey().equals(hash))
            throw new AbortException();
        i.setCommented(true);
    }

    @Override
    protected final Privilege[] toLevels(final Element[] m) {
        // The same single privilege is required whatever elements are passed.
        return (new Privilege[] { Privilege.COMMENT });
    }

    @Override
    public final void dispatch(final MessageVisitor visitor, final Record data, final StatusNoticeHandler callback) {
        final app.transaction.Transaction t = store;
        final Element[] targets = t.getElements();
        // Only the first element and the first lock are used, which fits the single target given
        // to the constructor.
        final LockEntry lock = t.getTargets()[0];
        final BaseEntry i = ((BaseEntry) targets[0]);
        // The caller's handler is wrapped so that submitComment receives a SessionTokenHandler,
        // and every result passes through unchanged.
        visitor.submitComment(new ForwardingCallback(this, callback), hash, i.getElementKey(), lock, data, data.owner);
    }

    private Hash160 hash;



/*<BLOCK2>*/
/*<MACHINEGENERATED>*/

    @Override
    public final short getTypeId() {
        return (short)157;
    }

    /**
     * Used for decoding; hash stays null until readFields reads field 0x29932271.
     */
    public CommentTransaction() {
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
            switch (fieldId) {
            case 0x29932271:
                /*<FIELD>*/
                hash = Hash160.read(buffer);
                break;
            default:
                addExtraField(buffer, fieldLength, fieldId, length);
                break;
            }
            /*<SKIP-FIELD-OTHERWISE>*/
            readExtraField(buffer, fieldOffset, fieldLength, fieldId);
        }

        length += 1;
        return length;
    }

    @Override
    public final int writeFields(final ByteBuffer encodeIn) {
        {
            int fields = super.writeFields(encodeIn);

            byte myFields = (byte) 0;
            final int lengthOffset = writeLengthPlaceholder(encodeIn);

            // With a null hash the group is written with zero fields, so a later readFields leaves
            // hash null.
            if (null != hash) {
                /*<FIELD>*/
                ++myFields;
                final int fieldHeader = writeHeaderPlaceholder(encodeIn, 0x29932271);
                hash.writeTo(encodeIn);
                patchLength(encodeIn, fieldHeader);
            }

            writeFieldGroup(encodeIn, myFields, lengthOffset, fields);
            fields += 1;
            return fields;
        }
    }

/*</MACHINEGENERATED>*/
/*</BLOCK2>*/
}
