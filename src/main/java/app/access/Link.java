/*
 * References an element by an identity key plus, depending on a type byte, a unique key. Type 1
 * carries a payload and a unique key, type 2 a separate unique key, type 3 only the identity, and
 * type 4 uses the identity as the unique key. The constructors pick types 2, 3 or 4, and only the
 * buffer reader yields type 1. Equality, hashing and ordering look at the identity key alone.
 */
package app.access;

import java.nio.ByteBuffer;
import app.common.PartitionKeyed;
import app.security.SymmetricKey;
import protocol.BaseRuntimeException;

public class Link implements PartitionKeyed, Cloneable {

    /**
     * Selects the wire layout and how getKey resolves the key.
     */
    private byte type;
    private ElementKey uniqueKey;
    private ElementKey identityKey;
    /**
     * Set only for type 1.
     */
    @Deprecated
    private SymmetricKey payload;

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Yields type 4 for codeSetC keys or type 11, otherwise type 3; uniqueKey stays null in both
     * cases because type 4 reads the identity key instead.
     */
    public Link(ElementKey uniqueKey) {
        assert uniqueKey != null;

        assert uniqueKey.matchesAnyType(CodeSets.codeSetF);

        this.identityKey = uniqueKey;
        this.type = !uniqueKey.matchesAnyType(CodeSets.codeSetC) && uniqueKey.getTypeCode() != 11 ? (byte) 3 : (byte) 4;
    }

    /**
     * Gives type 4 when both keys are equal, otherwise type 2 with both stored.
     */
    public Link(ElementKey uniqueKey, ElementKey renewalKey) {
        assert uniqueKey != null;

        assert renewalKey != null;

        assert renewalKey.matchesAnyType(CodeSets.codeSetF) : renewalKey;

        this.uniqueKey = uniqueKey;
        this.identityKey = renewalKey;
        this.type = uniqueKey.equals(renewalKey) ? (byte) 4 : (byte) 2;
    }

    protected Link(ByteBuffer buf) {
        this.type = buf.get();
        this.identityKey = ElementKey.read(buf);
        // type 1 carries a payload before the unique key
        switch (this.type) {
            case 1:

                // Case 1 has no break, so after the payload it also reads the unique key as case 2
                // does.
                payload = SymmetricKey.deserialize(buf);
            case 2:
                this.uniqueKey = ElementKey.read(buf);
                break;
            case 3:
                break;
            case 4:
                this.uniqueKey = this.identityKey;
                break;
            default:
                throw new BaseRuntimeException("Unknown type: " + this.type);
        }

    }

    /**
     * Asserts against type 3, which has no usable key.
     */
    public final ElementKey getKey() {
        assert this.type != 3;

        return this.type == 4 ? this.identityKey : this.uniqueKey;
    }

    public final ElementKey getIdentityKey() {
        return this.identityKey;
    }

    public ElementKey identity() {
        return this.identityKey;
    }

    /**
     * The resolved key becomes the owner and the identity key the element of the pair.
     */
    public final KeyPair getKeyPair() {
        return new KeyPair(this.getKey(), this.identityKey);
    }

    public void write(ByteBuffer buf) {
        buf.put(this.type);
        this.identityKey.write(buf);
        // Falls through like the reader: type 1 writes payload then unique key, type 2 only the
        // unique key, and types 3 and 4 nothing more.
        switch (this.type) {
            case 1:
                this.payload.writeTo(buf);
            case 2:
                this.uniqueKey.write(buf);
            case 3:
            case 4:
                break;
            default:
                throw new BaseRuntimeException();
        }

    }

    /**
     * Ignores type and unique key, so two links to the same identity are equal.
     */
    public boolean equals(Object o) {
        return o instanceof Link ? ((Link) o).identityKey.equals(this.identityKey) : false;
    }

    /**
     * Compares the other link's identity against this one's, and returns -1 for non-links.
     */
    public final int compareLinks(Object o) {
        return o instanceof Link ? ((Link) o).identityKey.compareKeys(this.identityKey) : -1;
    }

    public int hashCode() {
        return this.identityKey.hashCode();
    }

    public static Link read(ByteBuffer buf) {
        return new Link(buf);
    }

    /**
     * Counts 10 bytes for the base plus 9 for a unique key, falling through like write; e.g. type
     * 2 gives 19, types 3 and 4 give 10.
     */
    public int encodedSize() {
        int result = 0;
        switch (type) {
            case 1:
                result += payload.getSerializedLength();
            case 2:
                result += 9;
            case 3:
            case 4:
                break;
            default:
                throw new BaseRuntimeException();
        }

        result += 10;
        return result;
    }

    /**
     * Object.clone is shallow, so the copy shares the key and payload objects.
     */
    public Link copy() {
        try {
            return (Link) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new BaseRuntimeException(ex);
        }
    }

    public String toString() {
        return "Link[" + this.type + ", ik = " + this.identityKey + ", uk = " + this.uniqueKey + "]";
    }

    @Override
    public final short getPartitionKey() {
        // Uses getKey, so a type 3 link trips its assertion.
        return this.getKey().getPartitionKey();
    }

    public final void writeTo(ByteBuffer buf) {
        write(buf);
    }

    public static Link readFrom(ByteBuffer buf) {
        return read(buf);
    }

    public final ElementKey getIdentity() {
        return identity();
    }
}
