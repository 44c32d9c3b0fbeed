/*
 * Message mapping ElementKeys to PrivateKeys in a HashMap, with lookup, copying and a binary form
 * in which the map is one optional field. A null map writes no field, while an empty map writes a
 * count of zero. Entries are written in HashMap iteration order, and a key repeated in the input
 * keeps its last value.
 */
package clearance2;

import app.access.ElementKey;
import app.crypto.PrivateKey;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import protocol.BaseRuntimeException;

public class ClearanceMap extends BaseMessage implements Cloneable
{

    private java.util.HashMap<ElementKey, PrivateKey> map;

    public final Object clone()
    {
        return copy();
    }

    /**
     * Null both when the map was never set and when the key is absent.
     */
    public final PrivateKey findValue(ElementKey key)
    {
        return (map == null) ? null : map.get(key);
    }

    @Override public final short getTypeId()
    {
        return 323;
    }

    /**
     * The HashMap is cloned, so put or remove on the copy leaves this map alone, but both objects
     * share the key and PrivateKey instances.
     */
    public final ClearanceMap copy()
    {
        try
        {
            ClearanceMap ret = (ClearanceMap) super.clone();
            if ( map != null )
                ret.map = (java.util.HashMap<ElementKey, PrivateKey>) map.clone();
            return ret;
        } catch (CloneNotSupportedException e)
        {
            throw new BaseRuntimeException(e);
        }
    }

    @Override public final int readFields(final java.nio.ByteBuffer buffer)
    {
        int bytesRead = super.readFields(buffer);
        final byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++)
        {
            final int fieldType = Serializer.readFieldType(buffer);
            final int fieldId = buffer.getInt();
            final int pos = buffer.position();
            switch (fieldId)
            {
                case 1559801053:
                {
                    // The map is sized from the stored count; decoding reads key then value for
                    // each pair, the order writeFields uses.
                    final int count = Serializer.readCount(buffer); map = new java.util.HashMap<>(count);
                    for (int j=0; j < count; j++)
                    {
                        final ElementKey key;
                        final PrivateKey value;
                        key = ElementKey.read(buffer);
                        value = PrivateKey.decode(buffer);
                        map.put(key, value);
                    }
                    break;
                }
                default:
                    addExtraField(buffer, fieldType, fieldId, bytesRead);
            }
            readExtraField(buffer, pos, fieldType, fieldId);
        }
        return (bytesRead + 1);
    }

    /**
     * True when assertions are disabled for this class; writeFields then skips its entry-count
     * check.
     */
    static final boolean assertionsDisabled = !ClearanceMap.class.desiredAssertionStatus();

    @Override public final int writeFields(final java.nio.ByteBuffer buffer)
    {
        int bytesWritten = super.writeFields(buffer);
        int lengthPos = writeLengthPlaceholder(buffer);
        final boolean present = map != null;
        if (present)
        {
            int fieldPos = writeHeaderPlaceholder(buffer, 1559801053);
            final int size = map.size();
            Serializer.writeCount(size, buffer);
            // Counts down once per written entry; with assertions on, anything but zero after the
            // loop means the number of entries iterated differed from the size written as the
            // count.
            int remaining = size;
            for (final java.util.Map.Entry<ElementKey, PrivateKey> entry : map.entrySet())
            {
                final ElementKey key = entry.getKey();
                final PrivateKey value = entry.getValue();
                key.write(buffer);
                value.writeTo(buffer);
                --remaining;
            }
            if (!(assertionsDisabled || remaining == 0)) throw new AssertionError();
            patchLength(buffer, fieldPos);
        }
        writeFieldGroup(buffer, (byte) ((present ? 1 : 0) ), lengthPos, bytesWritten);
        return (bytesWritten + 1);
    }
}
