/*
 * Wraps a copy of another key's three parts together with a flag byte. Equality, hashing and the
 * binary form all come from ElementKey, so the flags play no part in them.
 */
package app.access;

import app.codec2.ValueUtils;

/** An {@link ElementKey} carrying extra flags that are not serialized. */
public final class FlaggedElementKey extends ElementKey
{
    public FlaggedElementKey(ElementKey original, byte extraFlags)
    {
        super(original.clusterValue, original.partitionValue, original.typeCode);
        this.extraFlags = extraFlags;
    }
    
    public final byte getExtraFlags()
    {
        return extraFlags;
    }
    
    public final boolean isFlagSet()
    {
        return ValueUtils.matches(extraFlags, (byte) 1);
    }
    
    private transient byte extraFlags;
}
