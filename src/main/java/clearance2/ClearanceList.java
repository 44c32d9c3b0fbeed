package clearance2;

import app.access.ElementKey;
import app.access.KeyedEntry;
import app.codec2.Serializer;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds key entries as a plain array; lookups scan it in order and stop at the first match.
 */
public final class ClearanceList extends BaseMessage
{
    public KeyedEntry[] entries;

    public final Object clone()
    {
        return copy();
    }

    /**
     * Returns null when entries is null or no entry's key equals the given key; with duplicate
     * keys the earliest entry wins.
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
     * The copy gets its own array, but the KeyedEntry objects in it are shared with this list.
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

    @Override public final short getSize()
    {
        return 328;
    }

    @Override public final int computeSize(final java.nio.ByteBuffer $__)
    {
        int $_ = super.computeSize($__);
        // The field count is one signed byte, so a stored value above 127 reads as negative and
        // the loop runs zero times.
        final byte $_f = $__.get();
        for (int $i = 0; $i < $_f; $i++)
        {
            final int $_t = Serializer.readFieldType($__);
            final int $_id = $__.getInt();
            final int $_p = $__.position();
            switch ($_id)
            {
                case -1857337005:
                {
                    // Reading replaces entries with a new array of the stored count; any earlier
                    // contents are dropped.
                    final int $_s = Serializer.readCount($__); entries = new KeyedEntry[$_s];
                    for (int $_i=0; $_i < $_s; $_i++)
                    {
                        final KeyedEntry $_v;
                        $_v = KeyedEntry.read($__); entries[$_i] = $_v;
                    }
                    break;
                }
                default:
                    addExtraField($__, $_t, $_id, $_);
            }
            readExtraField($__, $_p, $_t, $_id);
        }
        return ($_ + 1);
    }

    @Override public final int getFieldCount(final java.nio.ByteBuffer $__)
    {
        int $_f = super.getFieldCount($__);
        int $_b = writeLengthPlaceholder($__);
        // A null array writes no field at all, so a reader leaves entries untouched; an empty
        // array writes a zero count.
        final boolean $m_i = entries != null;
        if ($m_i)
        {
            int $_b4 = writeHeaderPlaceholder($__, -1857337005);
            final KeyedEntry[] $_a1 = entries;
            final int $_n = $_a1.length;
            Serializer.writeCount($_n, $__);
            for (final KeyedEntry $_a0 : $_a1)
                $_a0.write($__);
            patchLength($__, $_b4);
        }
        writeFieldGroup($__, (byte) (($m_i ? 1 : 0) ), $_b, $_f);
        return ($_f + 1);
    }
}
