/*
 * Holds a peer key taken from a ProxyRecord, its role entry, flag bits, an index bitfield and,
 * once the agent-role flag is set, a link key. withLinkKey, clearIndex and setIndex never modify
 * the receiver; each returns a copy with its own bitfield, except clearIndex past the end, which
 * returns the receiver. writeTo and the reading constructor share one layout: version byte, flags,
 * peer key, role entry, the link key only when the agent-role flag is set, then the bitfield.
 */
package app.keys;

import app.access.ElementKey;
import app.access.KeyedEntry;
import app.codec2.BitFlags;
import codec.Bitfield;
import protocol.BaseRuntimeException;
import security.clearance.ProxyRecord;

import java.nio.ByteBuffer;

public class KeyGrant implements Cloneable {
    private byte flags;
    private final ElementKey publicKey;
    private final KeyedEntry roleKey;
    private Bitfield indexBits;

    private KeyedEntry linkKey;

    @Override
    public Object clone() {
        return copy();
    }

    public KeyGrant(ProxyRecord pr, boolean addFlags) {
        publicKey = pr.getPeer();
        roleKey = pr.getRoleEntry();
        // A new grant is flagged either as adding to a role or as creating one, and starts with a
        // one-bit index field whose bit 0 is set.
        flags = addFlags ? KeyGrant.ADD_TO_ROLE : KeyGrant.CREATE_NEW;
        indexBits = new Bitfield(1);
        indexBits.set(0);
    }

    private KeyGrant(ByteBuffer buffer) {
        byte version = buffer.get();
        assert version == VERSION;
        flags = buffer.get();
        publicKey = ElementKey.read(buffer);
        roleKey = KeyedEntry.read(buffer);
        // the link key is only present when the agent-role flag is set
        if (BitFlags.isSet(flags, ADD_TO_AGENT_ROLE))
            linkKey = KeyedEntry.read(buffer);
        indexBits = Bitfield.read(buffer);
    }

    public final KeyGrant withLinkKey(KeyedEntry linkKey) {
        KeyGrant out = copy();
        // Setting the agent-role flag is what makes writeTo include the link key.
        out.flags = BitFlags.set(flags, ADD_TO_AGENT_ROLE, true);
        out.linkKey = linkKey;
        return out;
    }

    public final KeyGrant clearIndex(int index) {
        // An index past the end is already clear, so the same instance is returned and no copy is
        // made.
        if (index >= indexBits.getLength())
            return this;

        KeyGrant out = copy();
        out.indexBits.remove(index);
        return out;
    }

    public final KeyGrant setIndex(int index, boolean true_set) {
        KeyGrant out = copy();
        // Growing builds a new field of index + 1 bits and copies the set bits: from one bit with
        // bit 0 set, setIndex(3, true) gives four bits with bits 0 and 3 set.
        if (index >= out.indexBits.getLength()) {
            out.indexBits = new Bitfield(index + 1);
            for (int i = 0; i < indexBits.getLength(); ++i)
                if (indexBits.get(i))
                    out.indexBits.set(i);
        }

        if (true_set)
            out.indexBits.set(index);
        else
            out.indexBits.clear(index);

        return out;
    }

    public final ElementKey getPublicKey() {
        return publicKey;
    }

    public final KeyedEntry getLinkKey() {
        return linkKey;
    }

    public final KeyedEntry getRoleKey() {
        return roleKey;
    }

    public final ElementKey getRolePublicKey() {
        return roleKey.getKey();
    }

    public final boolean hasIndex(int index) {
        // A negative or out-of-range index reads as clear instead of failing.
        return (index >= 0) &&
                (index < indexBits.getLength()) &&
                indexBits.get(index);
    }

    public final boolean hasLinkKey() {
        return linkKey != null;
    }

    public final void writeTo(ByteBuffer buffer) {
        buffer.put(VERSION);
        buffer.put(flags);
        publicKey.write(buffer);
        roleKey.write(buffer);
        if (BitFlags.isSet(flags, ADD_TO_AGENT_ROLE))
            linkKey.write(buffer);
        indexBits.write(buffer);
    }

    public static KeyGrant readFrom(ByteBuffer buffer) {
        return new KeyGrant(buffer);
    }

    private KeyGrant copy() {
        try {
            KeyGrant out = (KeyGrant)super.clone();
            // Only the bitfield is duplicated; the keys and entries stay shared with the original.
            out.indexBits = indexBits.copy();
            return out;
        } catch (CloneNotSupportedException e) {
            throw new BaseRuntimeException(e);
        }
    }

    private static final byte VERSION = 1;

    public static final byte CREATE_NEW = 0;
    public static final byte ADD_TO_ROLE = 1;
    public static final byte ADD_TO_AGENT_ROLE = 2;
}
