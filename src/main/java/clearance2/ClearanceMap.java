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
        return (map == null) ? null : (PrivateKey) map.get(key);
    }

    @Override public final short getSize()
    {
        return 323;
    }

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

    @Override public final int computeSize(final java.nio.ByteBuffer $__)
    {
        int $_ = super.computeSize($__);
        final byte $_f = $__.get();
        for (int $i = 0; $i < $_f; $i++)
        {
            final int $_t = Serializer.readFieldType($__);
            final int $_id = $__.getInt();
            final int $_p = $__.position();
            switch ($_id)
            {
                case 1559801053:
                {
                    // A new map replaces any existing one; a key repeated in the stream keeps only
                    // its last value.
                    final int $_s = Serializer.readCount($__); map = new java.util.HashMap<>($_s);
                    for (int $_i=0; $_i < $_s; $_i++)
                    {
                        final ElementKey $_k;
                        final PrivateKey $_v;
                        $_k = ElementKey.read($__);
                        $_v = PrivateKey.decode($__);
                        map.put($_k, $_v);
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

    static final boolean assertionsDisabled = !ClearanceMap.class.desiredAssertionStatus();

    @Override public final int getFieldCount(final java.nio.ByteBuffer $__)
    {
        int $_f = super.getFieldCount($__);
        int $_b = writeLengthPlaceholder($__);
        // A null map writes no field at all, unlike an empty map, which writes a zero count.
        final boolean $m_i = map != null;
        if ($m_i)
        {
            int $_b4 = writeHeaderPlaceholder($__, 1559801053);
            final int $_n = map.size();
            Serializer.writeCount($_n, $__);
            int $_c = $_n;
            // Entries go out in HashMap iteration order, so two equal maps may serialize in
            // different byte order.
            for (final java.util.Map.Entry<ElementKey, PrivateKey> $_a0 : map.entrySet())
            {
                final ElementKey $_k = $_a0.getKey();
                final PrivateKey $_v = $_a0.getValue();
                $_k.write($__);
                $_v.writeTo($__);
                --$_c;
            }
            // With assertions on, checks that exactly the announced number of entries was written.
            if (!(assertionsDisabled || $_c == 0)) throw new AssertionError();
            patchLength($__, $_b4);
        }
        writeFieldGroup($__, (byte) (($m_i ? 1 : 0) ), $_b, $_f);
        return ($_f + 1);
    }
}
