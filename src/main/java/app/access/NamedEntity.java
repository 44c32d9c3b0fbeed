/*
 * A name with an int version, read and written as type byte 3, the version, then the string.
 * Comparison, equality and hashing use only the name, so entries with the same name but different
 * versions count as equal. union relies on this to merge arrays without duplicate names.
 */
package app.access;

import app.codec2.Serializer;

import java.nio.ByteBuffer;
import java.util.HashSet;

/**
 * A versioned name, compared and hashed by its name.
 */
public class NamedEntity implements Comparable {

    private int version;

    private NamedEntity(final ByteBuffer b) {
        final byte type=b.get();
        // The type byte must be 3, the byte write puts first.
        assert type == 3;
        version=b.getInt();
        name=Serializer.readString(b);
    }

    private String name;

    public final String getName() {
        return name;
    }

    /**
     * @see Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(final Object o) {
        return compareName((NamedEntity) o);
    }

    private int compareName(final NamedEntity ne) {
        return name.compareTo(ne.name);
    }

    @Override
    public boolean equals(Object o) {
        return compareName((NamedEntity) o) == 0;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public static NamedEntity read(final ByteBuffer bb) {
        return new NamedEntity(bb);
    }

    public final void write(final ByteBuffer bb) {
        bb.put((byte) 3);
        bb.putInt(version);
        Serializer.writeString(name, bb);
    }

    public static NamedEntity[] union(final NamedEntity[] first, final NamedEntity[] second) {
        // If either array is null, the other is returned unchanged, possibly null itself.
        if (first == null || second == null) {
            return first != null ? first : second;
        }
        // HashSet.add keeps the entry already present, so for a name found in both arrays the
        // version from the first array wins. The result's order is unspecified.
        final HashSet<NamedEntity> set = new HashSet<NamedEntity>();
        for (NamedEntity e : first) {
            set.add(e);
        }
        for (NamedEntity e : second) {
            set.add(e);
        }
        return set.toArray(new NamedEntity[set.size()]);
    }

    public final void writeTo(final ByteBuffer bb) {
        write(bb);
    }
}
