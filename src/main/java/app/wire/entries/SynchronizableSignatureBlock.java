/*
 * Builds a broadcast request, type byte 62, carrying an array of lock entries, an ItemBatch and an
 * access proof between signature markers. The reply is parsed as an ApprovalNotice, whose handle
 * calls back here as a BatchUpdateHandler, so the MetaTransactionResponse is stored wrapped in a
 * new ApprovalNotice. readError maps five codes itself and passes the rest to the base record.
 * Unlike the other records here, its partition key comes from the end marker rather than from a
 * payload field.
 */
package app.wire.entries;

import app.activity.Record;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.lock.ItemBatch;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import app.locks.LockEntry;
import app.queue.MetaTransactionResponse;
import errors.ItemArrayMessage;
import errors.BadMachineStampException;
import java.nio.ByteBuffer;
import protocol.EmptyMessage;
import protocol.QuotaExceededException;
import protocol.messages.BatchUpdateHandler;
import rpc.errors.RemoteException;

public class SynchronizableSignatureBlock extends BaseRecord implements BatchUpdateHandler
{
    /**
     * True when assertions are off for this class, so the null check in toBytes is skipped.
     */
    static final boolean ASSERTIONS_DISABLED = !SynchronizableSignatureBlock.class.desiredAssertionStatus();

    private LockEntry[] synchronizableIds;
    private ItemBatch  friendAffect;
    private Record            accessProof;
    private Signature2          startMarker;
    private Signature2            endMarker;
    /**
     * Set only through handle. It is excluded from toBytes and toString.
     */
    private ApprovalNotice approval;

    /**
     * copy is called on the marker, so it must be non-null. The single copy fills both marker
     * fields, and the lock array, batch and proof are stored as given.
     */
    public SynchronizableSignatureBlock(LockEntry[] synchronizableid1, ItemBatch friendaffect2, Record accessproof3, Signature2 marker)
    {
        super();
        this.synchronizableIds = synchronizableid1;
        this.friendAffect = friendaffect2;
        this.accessProof = accessproof3;
        startMarker = marker.copy();
        endMarker = startMarker;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer)
    {
        return new ApprovalNotice(buffer);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer)
    {
        // The code is read at an absolute index, so the position stays where the error constructor
        // expects it. Example: 5806 gives QuotaExceededException, and any unlisted code reaches
        // super.readError.
        final int t = buffer.getShort(buffer.position());

        if (1812 == t)
        {
            return new BadMachineStampException(buffer);
        }
        else if (1813 == t)
        {
            return new ItemArrayMessage(buffer);
        }
        else if (2401 == t)
        {
            return new SignatureTypeMessage(buffer);
        }
        else if (2403 == t)
        {
            return new EmptyMessage(buffer);
        }
        else if (5806 == t)
        {
            return new QuotaExceededException(buffer);
        }
        else
        {
            return super.readError(buffer);
        }
    }

    @Override
    public final byte getType()
    {
        return (byte) 62;
    }

    @Override
    public final boolean isBroadcast()
    {
        return true;
    }

    @Override
    public final void handle(MetaTransactionResponse approval)
    {
        // Overwrites any earlier ApprovalNotice with one built from the new reply.
        this.approval = new ApprovalNotice(approval);
    }

    @Override
    public final PartitionKey getKey()
    {
        // The key comes from the marker copy made in the constructor, not from the lock entries or
        // the batch. Routing therefore depends only on the signature marker passed in.
        return new PartitionKey(endMarker);
    }

    @Override
    public void toBytes(ByteBuffer buffer)
    {
        super.toBytes(buffer);
        if ((!ASSERTIONS_DISABLED) && (buffer == null))
        {
            throw new AssertionError();
        }
        // Serialisiere aaaSignatureStartMarker

        if (this.startMarker == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            this.startMarker.write(buffer);
        }

        // Serialisiere accessproof3

        if (this.accessProof == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            this.accessProof.toBytes(buffer);
        }

        // Serialisiere friendaffect2

        if (this.friendAffect == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            // The batch writes its own encoding through toBytes after a presence byte of 1.
            this.friendAffect.toBytes(buffer);
        }

        // Serialisiere SynchronizableIdTupel

        if (this.synchronizableIds == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            // The lock entries are written as a Serializer length, then each entry in order. An
            // empty array writes 1 and a zero length, while null writes only 0. Every entry must
            // be non-null because write is called on each.
            app.codec2.Serializer.writeLength(this.synchronizableIds.length, buffer);
            for (final LockEntry entry : this.synchronizableIds)
            {
                entry.write(buffer);
            }
        }

        // Serialisiere zzzSignatureEndMarker

        if (this.endMarker == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            this.endMarker.write(buffer);
        }
    }

    @Override
    public String toString()
    {
        String s = super.toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\taaaSignatureStartMarker: ").append(this.startMarker).append("\n").toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\taccessproof3: ").append(this.accessProof).append("\n").toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\tfriendaffect2: ").append(this.friendAffect).append("\n").toString();
        // The lock-entry header and the per-entry lines appear only when the array is non-null.
        // The surrounding scalar fields always print, with null shown for absent values.
        if (this.synchronizableIds != null)
        {
            s = new StringBuilder(String.valueOf(s)).append("\t\tSynchronizableId[").append(this.synchronizableIds.length).append("]:\n").toString();
            for (final LockEntry entry : this.synchronizableIds)
            {
                s = new StringBuilder(String.valueOf(s)).append("\t\t\tvar2: ").append(entry).append("\n").toString();
            }
        }
        s = new StringBuilder(String.valueOf(s)).append("\t\tzzzSignatureEndMarker: ").append(this.endMarker).append("\n").toString();
        return s;
    }
}
