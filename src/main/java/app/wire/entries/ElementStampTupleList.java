/*
 * Carries an optional array of ElementStamp values as a wire entry with type byte 81;
 * ContentDeletionBlock.createResponse parses its reply as this type. Both directions use a
 * presence byte, then a length and the stamps in order. handle passes the array unchanged,
 * possibly null, to an ItemListHandler.
 */
package app.wire.entries;

import app.stamp.ElementStamp;
import java.nio.ByteBuffer;
import protocol.messages.ItemListHandler;

public class ElementStampTupleList extends BaseEntry
{
    /**
     * True when assertions are off for this class, so the null checks below are skipped.
     */
    static final boolean ASSERTIONS_DISABLED = !ElementStampTupleList.class.desiredAssertionStatus();

    private ElementStamp[] elementStampTuples;

    public ElementStampTupleList(ElementStamp[] elementstamptuples)
    {
        super();
        this.elementStampTuples = elementstamptuples;
    }

    @Override
    public final void handle(Object handler)
    {
        ((ItemListHandler) handler).handle(this.elementStampTuples);
    }

    @Override
    public final byte getType()
    {
        return (byte) 81;
    }

    public ElementStampTupleList(ByteBuffer buffer)
    {
        super(buffer);
        if ((!ASSERTIONS_DISABLED) && (buffer == null))
        {
            throw new AssertionError();
        }
        // Deserialisiere ElementStampTupelArray

        boolean b_elementStampTuples = (buffer.get() != ((byte) 0));

        if (!b_elementStampTuples)
        {
            this.elementStampTuples = null;
        }
        else
        {
            // The length from the shared Serializer sizes the array directly, and the stamps are
            // read one after another in index order. Example: presence 1, length 2, then two
            // stamps gives a two-element array. Length 0 gives an empty array, not null.
            final int len = app.codec2.Serializer.readLength(buffer);

            this.elementStampTuples = new ElementStamp[len];
            for (int i = 0; i < len; i++)
            {
                this.elementStampTuples[i] = ElementStamp.read(buffer);
            }
        }
    }

    @Override
    public void toBytes(ByteBuffer buffer)
    {
        super.toBytes(buffer);
        if ((!ASSERTIONS_DISABLED) && (buffer == null))
        {
            throw new AssertionError();
        }
        // Serialisiere ElementStampTupelArray

        if (this.elementStampTuples == null)
        {
            // Null and empty stay distinct on the wire. Null writes only the byte 0, while an
            // empty array writes 1 and a zero length. Elements must be non-null, since write is
            // called on each.
            buffer.put((byte) 0);
        }
        else
        {
            buffer.put((byte) 1);
            app.codec2.Serializer.writeLength(this.elementStampTuples.length, buffer);
            for (final ElementStamp stamp : this.elementStampTuples)
            {
                stamp.write(buffer);
            }
        }
    }

    @Override
    public String toString()
    {
        String s = super.toString();
        if (this.elementStampTuples != null)
        {
            // Prints a header with the count, then one indented line per stamp. A null array adds
            // nothing to the base text.
            s = new StringBuilder(String.valueOf(s)).append("\t\tElementStampTupel[").append(this.elementStampTuples.length).append("]:\n").toString();
            for (final ElementStamp stamp : this.elementStampTuples)
            {
                s = new StringBuilder(String.valueOf(s)).append("\t\t\tvar2: ").append(stamp).append("\n").toString();
            }
        }
        return s;
    }
}
