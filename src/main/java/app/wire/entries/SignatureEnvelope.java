/*
 * Builds a broadcast request, type byte 66, carrying a commit footprint, a filter header, a link
 * array and a nested message between signature markers, and partitioned by the commit footprint.
 * Its reply is parsed as an ApprovalRequest. That entry's handle casts the handler to
 * ListQueryHandler, which this class implements, so the reply's MetaTransactionResponse comes back
 * through handle here and is rewrapped in a new ApprovalRequest. readError handles only code 2401
 * itself. Serialization writes six presence-prefixed fields in a fixed order.
 */
package app.wire.entries;

import app.access.Link;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.lock.BaseMessage;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import app.queue.MetaTransactionResponse;
import app.transaction.Footprint;
import filefilter.FilterHeader;
import java.nio.ByteBuffer;
import protocol.messages.ListQueryHandler;
import rpc.errors.RemoteException;

public class SignatureEnvelope extends BaseRecord implements ListQueryHandler
{
    /**
     * True when assertions are off for this class, so the null check in toBytes is skipped.
     */
    static final boolean ASSERTIONS_DISABLED = !SignatureEnvelope.class.desiredAssertionStatus();

    private Footprint           commitFootprint;
    private FilterHeader             flag;
    private Link[]                  links;
    /**
     * Typed as the app.lock BaseMessage, not the app.serial.reader one used when approval entries
     * read their nested messages.
     */
    private BaseMessage         searchAffect;
    private Signature2         startMarker;
    private Signature2           endMarker;
    /**
     * Holds the reply once handle has run. It is left out of both toBytes and toString.
     */
    private ApprovalRequest approval;

    /**
     * A null marker throws from copy. Otherwise the start and end marker fields share one copy,
     * and the other arguments are kept as given.
     */
    public SignatureEnvelope(Footprint commitfootprint1, FilterHeader flag2, Link[] links3, BaseMessage searchaffect4, Signature2 marker)
    {
        super();
        this.commitFootprint = commitfootprint1;
        this.flag = flag2;
        this.links = links3;
        this.searchAffect = searchaffect4;
        startMarker = marker.copy();
        endMarker = startMarker;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer)
    {
        return new ApprovalRequest(buffer);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer)
    {
        // The code is peeked with an absolute read, so the position stays put for the constructor
        // that parses the error. A code of 2401 gives a SignatureTypeMessage, and every other code
        // goes to the base record.
        final int t = buffer.getShort(buffer.position());

        if (2401 == t)
        {
            return new SignatureTypeMessage(buffer);
        }
        else
        {
            return super.readError(buffer);
        }
    }

    @Override
    public final byte getType()
    {
        return (byte) 66;
    }

    @Override
    public final boolean isBroadcast()
    {
        return true;
    }

    @Override
    public final void handle(MetaTransactionResponse approval)
    {
        // Overwrites any earlier approval, so a second reply replaces the first.
        this.approval = new ApprovalRequest(approval);
    }

    @Override
    public final PartitionKey getKey()
    {
        // Routing uses only commitFootprint. The filter header, links and nested message do not
        // affect which partition receives the request.
        return new PartitionKey(commitFootprint);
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

        // Serialisiere commitfootprint1

        if (this.commitFootprint == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            this.commitFootprint.write(buffer);
        }

        // Serialisiere flag2

        if (this.flag == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            // The filter header writes itself with writeTo, while the footprint and the markers
            // use write.
            this.flag.writeTo(buffer);
        }

        // Serialisiere LinkTupel

        if (this.links == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            // The link count comes first, then each link in array order. An empty array still
            // writes the byte 1 and a zero length, unlike null. Every link must be non-null
            // because write is called on it.
            app.codec2.Serializer.writeLength(this.links.length, buffer);
            for (final Link link : this.links)
            {
                link.write(buffer);
            }
        }

        // Serialisiere searchaffect4

        if (this.searchAffect == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            // The nested message uses its own toBytes, so its full encoding sits between this
            // field's presence byte and the end marker.
            this.searchAffect.toBytes(buffer);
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
        s = new StringBuilder(String.valueOf(s)).append("\t\tcommitfootprint1: ").append(this.commitFootprint).append("\n").toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\tflag2: ").append(this.flag).append("\n").toString();
        // The link header and the per-link lines appear only for a non-null array. Scalar fields
        // always print, showing null when absent.
        if (this.links != null)
        {
            s = new StringBuilder(String.valueOf(s)).append("\t\tLink[").append(this.links.length).append("]:\n").toString();
            for (final Link link : this.links)
            {
                s = new StringBuilder(String.valueOf(s)).append("\t\t\tvar2: ").append(link).append("\n").toString();
            }
        }
        s = new StringBuilder(String.valueOf(s)).append("\t\tsearchaffect4: ").append(this.searchAffect).append("\n").toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\tzzzSignatureEndMarker: ").append(this.endMarker).append("\n").toString();
        return s;
    }
}
