/*
 * Holds an element key with an offset, length and version, and copies them to and from a
 * ByteBuffer. write emits the key and then three four-byte ints, and read takes them back in that
 * order. hashCode uses only the key.
 */
package app.locks;

import app.access.ElementKey;

import java.nio.ByteBuffer;

public final class LockEntry {

    public ElementKey key;
    public int offset;
    public int length;
    public int version;
    public LockEntry(ElementKey key, int offset, int length, int version){
        this.key = key;
        this.offset = offset;
        this.length = length;
        this.version = version;
    }
    public static LockEntry read(ByteBuffer bb){
        ElementKey key = ElementKey.read(bb);

        // Java evaluates arguments left to right, so the three getInt calls fill offset, length
        // and version in write order.
        return new LockEntry(key, bb.getInt(), bb.getInt(), bb.getInt());
    }

    @Override
    public final String toString(){
        return key + " - " + offset + " - " + length + " - " + version;
    }

    public final void write(ByteBuffer bb){
        key.write(bb);
        bb.putInt(offset);
        bb.putInt(length);
        bb.putInt(version);
    }

    @Override
    public final int hashCode(){
        return key.hashCode();
    }
}
