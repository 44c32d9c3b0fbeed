package store.content;

import app.access.ElementKey;

import app.codec2.ValueUtils;

import app.common.BufferWriter;

import app.common.PartitionKeyed;

import hashing.Hash160;

import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;

/**
 * Base class of the stored content types.
 */
public abstract class Content implements BufferWriter, PartitionKeyed, Cloneable {

    /**
     * Initial {@link #flags}
     */
    private static final byte INIT_FLAGS = 0;
    
    public Hash160 key;
    
    /**
     * Flag bits written after the type byte.
     */
    protected byte flags;

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * @param key the content hash 
     */
    protected Content(Hash160 key) {
        this.key = key;
        this.flags = INIT_FLAGS;
    }

    public Content(ByteBuffer buf) {
        // fromBuffer only peeks at the type byte, so each constructor consumes it here.
        buf.get(); // 1-byte type
        byte f = buf.get();
        this.key = Hash160.read(buf);
        // flag 2 carries an extra key, which is skipped; flag 2 is then replaced by flag 16
        if ((f & 2) != 0) {
            ElementKey.read(buf);
            f = ValueUtils.setFlag(f, (byte) 2, false);
            f = ValueUtils.setFlag(f, (byte) 16, true);
        }
        this.flags = f;
    }

    /**
     * @return whether flag 4 is set
     */
    @Deprecated
    public final boolean hasLegacyFlag() {
        return ValueUtils.hasFlag(flags, (byte) 4);
    }

    @Override
    public final short getPartitionKey() {
        // Contents with equal keys always share a partition.
        return key.getPrefix();
    }

    /**
     * @return <code>true</code> unless flag 16 is set
     */
    public final boolean isPlained() {
        return !ValueUtils.hasFlag(flags, (byte) 16);
    }

    /**
     * Constructs proper inner instance of {@link Content} from a buffer.
     * 
     * @param buf input buffer, positioned at the type byte
     * @return an instantiated <code>Content</code>
     * @see #toBytes(ByteBuffer)
     */
    public static Content fromBuffer(ByteBuffer buf) {
        final Content ret;
        // Absolute get leaves the position at the type byte for the subclass constructor.
        byte t = buf.get(buf.position());
        switch (t) {
        case 1:
            ret = new InlineContent(buf, false);
            break;
        case 2:
            ret = new SingleChunkContent(buf);
            break;
        case 3:
            ret = new IndexedContent(buf);
            break;
        case 4:
            ret = new InlineContent(buf, true);
            break;
        case 5:
            ret = new ReferenceContent(buf);
            break;

        default:
            throw new BaseRuntimeException("Unknown type: " + t);
        }

        return ret;
    }

    /**
     * Add the header to output buffer: byte type, byte flags, hashKey.
     * 
     * @param buf output buffer
     */
    @Override
    public void toBytes(ByteBuffer buf) {
        // Order must match the buffer constructor: type byte, flags byte, then key.
        buf.put(getType());
        buf.put(flags);
        key.writeTo(buf);
    }

    /**
     * @return a shallow copy of this content
     */
    public final Content copy() {
        try {
            // Shallow copy, so a copy shares its key and any arrays with the source.
            return (Content) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new BaseRuntimeException(e);
        }
    }

    /**
     * @return the key
     */
    public final Hash160 getKey() {
        return key;
    }

    @Override
    public final int hashCode() {
        // Uses only the key, matching equals, which compares only keys once the types are
        // accepted.
        return key.hashCode();
    }

    /**
     * Compares content keys; contents of different types are never equal,
     * except for the two inline types.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(((Content) obj).getType() == getType())) {
            // if both are Inline, but of different kind, then Types are different but
            // data is comparable, nevertheless.
            if (!(((Content) obj).isDataInline() & isDataInline())) {
                return false;
            }
        }
        return ((Content) obj).key.equals(key);
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(Byte.toString(getType()));
        ret.append(", ");
        ret.append(key);
        ret.append(" of size ");
        ret.append(getSize());

        return ret.toString();
    }

    /**
     * @return <code>getType() == 1 | getType() == 4</code>
     */
    public final boolean isDataInline() {
        return (getType() == 1 | getType() == 4);
    }

    /**
     * @return size of the content
     */
    public abstract long getSize();

    /**
     * @return the type id written as the first byte by {@link #toBytes(ByteBuffer)}
     */
    public abstract byte getType();

}
