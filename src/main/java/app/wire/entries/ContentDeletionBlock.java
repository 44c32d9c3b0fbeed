/*
 * Builds a broadcast request, type byte 80, that carries an element key and an array of saved
 * content deletions between two signature markers, and is partitioned by the element key. Its
 * reply is parsed by createResponse as an ElementStampTupleList. That entry's handle casts the
 * handler to ItemListHandler, which this class implements, so the stamps come back through handle
 * and are stored wrapped again in deletionList. readError turns code 2401 into a
 * SignatureTypeMessage and leaves every other code to the base record. toBytes writes each field
 * behind a presence byte in a fixed order.
 */
package app.wire.entries;

import app.access.ElementKey;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.lock.request.Signature2;
import app.lock.request.SignatureTypeMessage;
import app.policy.SavedRequest;
import app.stamp.ElementStamp;
import java.nio.ByteBuffer;
import protocol.messages.ItemListHandler;
import rpc.errors.RemoteException;

public class ContentDeletionBlock extends BaseRecord implements ItemListHandler
{
    static final boolean ASSERTIONS_DISABLED = !ContentDeletionBlock.class.desiredAssertionStatus();

    /**
     * Filled only by handle once a reply has been dispatched back here, and stays null until then.
     * It is not written by toBytes or printed by toString.
     */
    private ElementStampTupleList deletionList;
    private ElementKey                  elementKey;
    private SavedRequest[]                  contentDeletions;
    private Signature2                startMarker;
    private Signature2                  endMarker;

    /**
     * marker must be non-null because copy is called on it. Both marker fields then refer to the
     * same copy, so toBytes writes the start and end markers from one object. The key and the
     * array are stored as given.
     */
    public ContentDeletionBlock(ElementKey elementkey1, SavedRequest[] contentdeletion2, Signature2 marker)
    {
        super();
        this.elementKey = elementkey1;
        this.contentDeletions = contentdeletion2;
        startMarker = marker.copy();
        endMarker = startMarker;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer)
    {
        return new ElementStampTupleList(buffer);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer)
    {
        // The absolute getShort reads the code without moving the position, so the chosen
        // constructor starts reading where the code sits. The short is widened to int, and 2401
        // fits in a positive short.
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
        return (byte) 80;
    }

    @Override
    public final boolean isBroadcast()
    {
        return true;
    }

    @Override
    public final void handle(ElementStamp[] deletionlist)
    {
        // Wraps the array as given, so a null or empty stamp array from the reply is kept as is.
        this.deletionList = new ElementStampTupleList(deletionlist);
    }

    @Override
    public final PartitionKey getKey()
    {
        // The partition depends only on elementKey, which is set once in the constructor.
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

        // Serialisiere ContentDeletionTupelArray

        if (this.contentDeletions == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            // The array is written as a length from the shared Serializer followed by each element
            // in order. Every element must be non-null, since write is called on each one.
            app.codec2.Serializer.writeLength(this.contentDeletions.length, buffer);
            for (final SavedRequest deletion : this.contentDeletions)
            {
                deletion.write(buffer);
            }
        }

        // Serialisiere elementkey1

        if (this.elementKey == null)
        {
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            this.elementKey.write(buffer);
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
        // A null deletion array prints nothing, not even a header. The other fields always print a
        // line, showing null when absent.
        if (this.contentDeletions != null)
        {
            s = new StringBuilder(String.valueOf(s)).append("\t\tContentDeletion[").append(this.contentDeletions.length).append("]:\n").toString();
            for (final SavedRequest deletion : this.contentDeletions)
            {
                s = new StringBuilder(String.valueOf(s)).append("\t\t\tvar2: ").append(deletion).append("\n").toString();
            }
        }
        s = new StringBuilder(String.valueOf(s)).append("\t\telementkey1: ").append(this.elementKey).append("\n").toString();
        s = new StringBuilder(String.valueOf(s)).append("\t\tzzzSignatureEndMarker: ").append(this.endMarker).append("\n").toString();
        return s;
    }
}
