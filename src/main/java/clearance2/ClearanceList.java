/*
 * Message holding an array of keyed entries, each pairing an ElementKey with a SymmetricKey, with
 * lookup by key and a binary form. readFields and writeFields carry the array as one optional
 * field: a null array writes no field and a fresh instance reads back with entries still null,
 * while an empty array writes a count of zero and reads back empty.
 */
package clearance2;

import app.access.ElementKey;
import app.access.KeyedEntry;
import app.codec2.Serializer;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;

import java.util.ArrayList;
import java.util.Collection;

public final class ClearanceList extends BaseMessage
{
    public KeyedEntry[] entries;

    public final Object clone()
    {
        return copy();
    }

    /**
     * Linear scan in array order; the first entry whose key equals the argument wins, so with
     * duplicate keys later entries are never returned. Null when the array is null or nothing
     * matches.
     */
    public final SymmetricKey findValue(ElementKey key)
    {
        SymmetricKey ret = null;
        if ( entries != null )
        {
            for (KeyedEntry entry : entries)
            {
                if ( entry.getKey().equals(key ) )
                {
                    ret = entry.getData();
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns a new list in array order, keeping duplicates; empty rather than null when the array
     * is null.
     */
    public final Collection<ElementKey> getKeys()
    {
        Collection<ElementKey> ret = new ArrayList<>();
        if ( entries != null )
        {
            for (KeyedEntry entry : entries)
            {
                ret.add(entry.getKey());
            }
        }
        return ret;
    }

    /**
     * Copies the array, not the entries: both objects then reference the same KeyedEntry
     * instances, but replacing a slot in one array leaves the other unchanged.
     */
    public final ClearanceList copy()
    {
        ClearanceList ret = new ClearanceList();
        if ( entries == null ) ret.entries = null;
        else
        {
            ret.entries = new KeyedEntry[entries.length];
            System.arraycopy(entries, 0, ret.entries, 0, entries.length);
        }
        return ret;
    }

    @Override public final short getTypeId()
    {
        return 328;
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
                // Field id for the entries; it must equal the id writeFields passes to
                // writeHeaderPlaceholder, or the array would go to addExtraField instead.
                case -1857337005:
                {
                    final int count = Serializer.readCount(buffer); entries = new KeyedEntry[count];
                    for (int j=0; j < count; j++)
                    {
                        final KeyedEntry value;
                        value = KeyedEntry.read(buffer); entries[j] = value;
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

    @Override public final int writeFields(final java.nio.ByteBuffer buffer)
    {
        int bytesWritten = super.writeFields(buffer);
        int lengthPos = writeLengthPlaceholder(buffer);
        final boolean present = entries != null;
        if (present)
        {
            int fieldPos = writeHeaderPlaceholder(buffer, -1857337005);
            final int size = entries.length;
            Serializer.writeCount(size, buffer);
            for (final KeyedEntry entry : entries)
                entry.write(buffer);
            patchLength(buffer, fieldPos);
        }
        // The field count given is 1 when the entries field was written and 0 otherwise, matching
        // the loop count readFields reads back.
        writeFieldGroup(buffer, (byte) ((present ? 1 : 0) ), lengthPos, bytesWritten);
        return (bytesWritten + 1);
    }
}
