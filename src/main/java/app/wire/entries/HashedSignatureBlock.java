/*
 * Builds a broadcast request, type byte 34, carrying a hash key, an element key, a lock entry and
 * an access proof between signature markers, and partitioned by the element key. createResponse
 * reads the reply as an ApprovalElement. handle, called through the SessionTokenHandler interface,
 * stores a received MetaTransactionResponse wrapped in a new ApprovalElement. readError maps four
 * error codes to their own types and defers the rest to the base record. toBytes appends the start
 * marker, the four payload fields and the end marker, each preceded by a presence byte.
 */
package app.wire.entries;

import app.access.ElementKey;
import app.activity.Record;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import app.locks.LockEntry;
import app.queue.MetaTransactionResponse;
import errors.ItemArrayMessage;
import errors.BadMachineStampException;
import hashing.Hash160;
import java.nio.ByteBuffer;
import protocol.EmptyMessage;
import protocol.messages.SessionTokenHandler;
import rpc.errors.RemoteException;

public class HashedSignatureBlock extends BaseRecord implements SessionTokenHandler
{
    /**
     * True when assertions are off for this class, so the buffer null check in toBytes is skipped.
     */
    static final boolean ASSERTIONS_DISABLED = !HashedSignatureBlock.class.desiredAssertionStatus();

    /**
     * Set only by handle. It is not part of toBytes or toString, so it never travels with the
     * request.
     */
    private ApprovalElement        approval;
    private Hash160              hashKey;
    private ElementKey         elementKey;
    private LockEntry synchronizableId;
    private Record               accessProof;
    private Signature2             startMarker;
    private Signature2               endMarker;

    /**
     * The marker is copied once, and both marker fields share that copy; a null marker throws
     * NullPointerException from copy. The four payload fields are stored as given and may be null,
     * which toBytes encodes as a single 0 byte each.
     */
    public HashedSignatureBlock(Hash160 hashkey1, ElementKey elementkey2, LockEntry synchronizableid3, Record accessproof4, Signature2 marker)
    {
        super();
        this.hashKey = hashkey1;
        this.elementKey = elementkey2;
        this.synchronizableId = synchronizableid3;
        this.accessProof = accessproof4;
        startMarker = marker.copy();
        endMarker = startMarker;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer)
    {
        return new ApprovalElement(buffer);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer)
    {
        // The absolute read leaves the buffer position on the code, so the matched constructor
        // starts there. Example: a short 1813 produces an ItemArrayMessage, while any code not
        // listed, such as 1801, falls through to super.readError.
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
        else
        {
            return super.readError(buffer);
        }
    }

    @Override
    public final byte getType()
    {
        return (byte) 34;
    }

    @Override
    public final boolean isBroadcast()
    {
        return true;
    }

    @Override
    public final void handle(MetaTransactionResponse approval)
    {
        // Each call replaces any approval stored earlier; only the latest reply is kept.
        this.approval = new ApprovalElement(approval);
    }

    @Override
    public final PartitionKey getKey()
    {
        // The key depends only on elementKey, which is fixed after construction, so every copy of
        // this request routes the same way.
        return new PartitionKey(elementKey);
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

        // Serialisiere accessproof4

        if (this.accessProof == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            // accessProof writes itself through toBytes, while the other fields use write or
            // writeTo. Each nested type owns its own layout after the presence byte.
            this.accessProof.toBytes(buffer);
        }

        // Serialisiere elementkey2

        if (this.elementKey == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            this.elementKey.write(buffer);
        }

        // Serialisiere hashkey1

        if (this.hashKey == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            // hashKey is written with writeTo, so its layout comes from Hash160 rather than from
            // the shared Serializer helpers.
            this.hashKey.writeTo(buffer);
        }

        // Serialisiere synchronizableid3

        if (this.synchronizableId == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            this.synchronizableId.write(buffer);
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
        // Prints every field, nulls included, one tab-indented line each, in the same order that
        // toBytes writes them.
        s = new StringBuilder(String.valueOf(s)).append("\t\taaaSignatureStartMarker: ").append(this.startMarker).append("\n").toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\taccessproof4: ").append(this.accessProof).append("\n").toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\telementkey2: ").append(this.elementKey).append("\n").toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\thashkey1: ").append(this.hashKey).append("\n").toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\tsynchronizableid3: ").append(this.synchronizableId).append("\n").toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\tzzzSignatureEndMarker: ").append(this.endMarker).append("\n").toString();
        return s;
    }
}
