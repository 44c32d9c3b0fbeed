/*
 * Extends Link with a FileName and two element keys, serialized after Link's own fields behind a
 * version byte of 1. identity and equals both rest on the secondary key alone. Two entries with
 * different names or primary keys therefore still compare equal.
 */
package app.access;

import java.nio.ByteBuffer;

public class ElementMetadata extends Link
{
    private final ElementKey primaryKey;
    
    private final ElementKey secondaryKey;

    private FileName permissions;

    public ElementMetadata(ElementKey secondaryKey, FileName permissions, ElementKey elementKey,
            ElementKey keyset, ElementKey metadataKey)
    {
        super(keyset, metadataKey);
        assert permissions != null;
        assert elementKey != null;
        assert secondaryKey != null;
        this.permissions = permissions;
        primaryKey = elementKey;
        this.secondaryKey = secondaryKey;
    }
    
    /**
     * Reads in exactly the order write emits; the version is checked only when assertions are
     * enabled.
     */
    private ElementMetadata(ByteBuffer from)
    {
        super(from);
        byte version = from.get();
        assert version == 1 : version;
        permissions = FileName.fromBuffer(from);
        primaryKey = ElementKey.read(from);
        secondaryKey = ElementKey.read(from);
    }
    
    /** Returns the overall serialized size of this object, in bytes. */
    @Override
    public final int encodedSize()
    {
        // The 18 covers the two nine-byte keys and the 1 covers the version byte.
        return super.encodedSize()
                + permissions.encodedSize() + 18 + 1;
    }

    public final ElementKey getPrimaryKey()
    {
        return primaryKey;
    }

    public final FileName getPermissions()
    {
        return permissions;
    }
    
    /**
     * Replaces the name in place, while both keys stay fixed.
     */
    public final void setPermissions(FileName permissions)
    {
        assert permissions != null;
        this.permissions = permissions;
    }
    
    @Override
    public final void write(ByteBuffer to)
    {
        super.write(to);
        // Must stay 1, the only version the reading constructor accepts when assertions are on.
        to.put((byte)1);
        permissions.toBytes(to);
        primaryKey.write(to);
        secondaryKey.write(to);
    }
    
    public static ElementMetadata readFrom(ByteBuffer from)
    {
        return new ElementMetadata(from);
    }

    public final ElementMetadata copy()
    {
        return (ElementMetadata) super.copy();
    }

    public final ElementKey getSecondaryKey()
    {
        return secondaryKey;
    }
    
    @Override
    public final ElementKey identity()
    {
        return secondaryKey;
    }
    
    @Override
    public boolean equals(Object other)
    {
        if (other instanceof ElementMetadata)
        {
            return ((ElementMetadata) other).secondaryKey.equals(secondaryKey);
        }
        return false;
    }

    public final int getSerializedSize()
    {
        return encodedSize();
    }

    public static ElementMetadata readLink(ByteBuffer from)
    {
        return readFrom(from);
    }

    /**
     * Returns the same field as getPermissions.
     */
    public final FileName getName()
    {
        return permissions;
    }
}
