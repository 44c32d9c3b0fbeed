package app.access;

import app.security.SymmetricKey;

import java.nio.ByteBuffer;

/**
 * Combines an {@link ElementKey} and a {@link SymmetricKey} in one record.
 */
public class KeyedEntry {

    private final ElementKey key;

    private final SymmetricKey data;

    public KeyedEntry(final ElementKey key, final SymmetricKey data) {
        this.key = key;
        this.data = data;
    }

    /**
     * @return the ElementKey
     */
    public final ElementKey getKey() {
        return key;
    }

    /**
     * Returns the symmetric key associated with this ElementKey.
     *
     * @return the SymmetricKey
     */
    public final SymmetricKey getData() {
        return data;
    }

    public final void write(final ByteBuffer buffer) {
        // Type byte 1 comes first, then the ElementKey, then the symmetric key. read() asserts the
        // byte and reads in the same order.
        buffer.put((byte) 1);
        key.write(buffer);
        data.writeTo(buffer);
    }

    public static KeyedEntry read(final ByteBuffer b) {
        final byte type=b.get();
        assert type == 1;
        return new KeyedEntry(ElementKey.read(b), SymmetricKey.deserialize(b));
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(final Object o) {
        // Only the ElementKey is compared, so entries with the same ElementKey but different
        // symmetric keys are equal and hash alike.
        return o instanceof KeyedEntry && ((KeyedEntry) o).key.equals(key);
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }

    public final ElementKey getElementKey() {
        return getKey();
    }
}
