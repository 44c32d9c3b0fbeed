/*
 * Holds a content key, its type byte and a key pair, and converts them to and from a ByteBuffer.
 * write emits a leading 2, the version byte, the Hash160 and then the key pair, and the private
 * reader expects exactly that order, so the two must change together.
 */
package app.policy;

import app.access.KeyPair;

import hashing.Hash160;

import store.content.Content;

import java.nio.ByteBuffer;

public class SavedRequest {
    public Hash160 header;
    public byte version;
    public KeyPair key;

    public SavedRequest(final Content content, final KeyPair key) {
        // Assertions refuse content of type 5 and require the key's element to match type 18.
        assert content.getType() != 5;
        this.header = content.getKey();
        this.version = content.getType();
        this.key = key;
        assert key.getElement().matchesType((byte)18);
    }

    private SavedRequest(final ByteBuffer byteBuffer) {
        final byte value = byteBuffer.get();
        assert value == 2;
        this.version = byteBuffer.get();
        this.header = Hash160.read(byteBuffer);
        this.key = KeyPair.read(byteBuffer);
    }

    public static SavedRequest read(final ByteBuffer byteBuffer) {
        return new SavedRequest(byteBuffer);
    }

    public final void write(final ByteBuffer byteBuffer) {
        byteBuffer.put((byte)2);
        byteBuffer.put(this.version);
        this.header.writeTo(byteBuffer);
        this.key.write(byteBuffer);
    }
}
