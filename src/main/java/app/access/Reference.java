/*
 * Links a primary key to a KeyPair whose element has type code 18 and whose owner is of a codeSetG
 * type. The inherited kind byte holds flags, and flag 4 marks that the primary key equals the
 * pair's owner, so write omits it. Versions 1 to 3 can be read, but write only emits version 3.
 */
package app.access;

import java.nio.ByteBuffer;
import app.codec2.ValueUtils;

public class Reference extends Identifier {
    private ElementKey key;
    private KeyPair keyPair;

    public Reference(ElementKey key, KeyPair pair, byte kind) {
        super(kind);

        assert key.coversKey(pair.getOwner()) || key.isSpecialPartition() || key.equals(ElementKey.ROOT_KEY) : key;

        assert pair.getElement().matchesType((byte) 18);

        assert pair.getOwner().matchesAnyType(CodeSets.codeSetG);

        this.key = key;
        this.keyPair = pair;

        // flag 4: the key is the pair's owner and is not written separately
        if (pair.getOwner().equals(key)) {
            this.kind |= 4;
        }
    }

    /**
     * Versions 1 and 2 carry no kind and default to 1; version 1 stores key then element and uses
     * the key as owner, version 2 stores key then a full KeyPair.
     */
    private Reference(ByteBuffer buf) {
        byte version = buf.get();

        assert version == 1 || version == 2 || version == 3;

        if (version == 3) {
            kind = buf.get();

            assert (kind & 3) != 0;

            this.keyPair = KeyPair.read(buf);
            if (ValueUtils.isFlagSet(kind, (byte) 4)) {
                this.key = this.keyPair.getOwner();
            } else {
                this.key = ElementKey.read(buf);
            }

        } else {
            kind = 1;
            this.key = ElementKey.read(buf);


            if (version == 1) {
                ElementKey pair = ElementKey.read(buf);
                this.keyPair = new KeyPair(key, pair);
            } else {
                this.keyPair = KeyPair.read(buf);
            }
        }

        assert this.key.coversKey(this.keyPair.getOwner()) || this.key.getTypeCode() == 7 || this.key.isSpecialPartition() || this.key.equals(ElementKey.ROOT_KEY) : this.key + ", " + version + ", " + this.keyPair;

    }

    @Override
    public final Pairing getSecondary() {
        return this.keyPair;
    }

    public final void write(ByteBuffer buf) {
        buf.put((byte) 3);
        // Recomputes flag 4 on each write, updating kind, so it holds even if the key or pair
        // relationship differs from construction.
        boolean containsOwner = this.keyPair.getOwner().equals(this.key);
        kind = ValueUtils.withFlag(kind, (byte) 4, containsOwner);
        buf.put(kind);
        this.keyPair.write(buf);
        if (!containsOwner) {
            this.key.write(buf);
        }

    }

    public static Reference read(ByteBuffer buf) {
        return new Reference(buf);
    }

    public boolean equals(Object o) {
        return ((Reference) o).key.equals(this.key) && ((Reference) o).keyPair.equals(this.keyPair);
    }

    /**
     * Combines both parts, matching equals.
     */
    public int hashCode() {
        return this.key.hashCode() ^ this.keyPair.hashCode();
    }

    public String toString() {
        return (new StringBuilder(String.valueOf(this.key.toString()))).append(", ").append(this.keyPair.toString()).append(", ").append(this.kind).toString();
    }

    @Override
    public final ElementKey getPrimary() {
        return this.key;
    }
}
