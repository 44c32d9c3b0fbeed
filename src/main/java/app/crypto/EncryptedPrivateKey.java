/*
 * Stores a private key's serialized bytes encrypted under a symmetric key, tagged with that key's
 * type id so decryption can reject a key of another type. writeTo emits tag 1, the type id, a
 * compact-int length and the ciphertext; decode reads that back.
 */
package app.crypto;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.codec.BufferUtil;
import app.protocol.CryptoException;
import app.security.SymmetricKey;

public class EncryptedPrivateKey {
    private byte[] encrypted;
    private byte version;

    public EncryptedPrivateKey(SymmetricKey symmetricKey, PrivateKey privateKey) {
        final ByteBuffer buffer = symmetricKey.encrypt(ByteBuffer.wrap(privateKey.toBytes()), new int[0]);
        final byte[] bytes;
        // Reuses the backing array only when the buffer covers all of it from offset 0; otherwise
        // copies the remaining bytes.
        if (buffer.hasArray() && (buffer.arrayOffset() == 0) && (buffer.remaining() == buffer.capacity())) {
            bytes = buffer.array();
        } else {
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
        }
        encrypted = bytes;
        version = symmetricKey.getTypeId();
    }

    private EncryptedPrivateKey(ByteBuffer in) {
        byte b = in.get();
        assert b == 1;
        version = in.get();
        encrypted = new byte[BufferUtil.readCompactInt(in)];
        in.get(encrypted);
    }

    public final PrivateKey decrypt(SymmetricKey symmetricKey) throws CryptoException {
        // A mismatched type id fails with a CryptoException before any decryption is attempted.
        if (symmetricKey.getTypeId() != version) {
            throw new CryptoException("Found " + symmetricKey.getTypeId() + ", expected: " + version);
        }
        return PrivateKey.decode(symmetricKey.decrypt(ByteBuffer.wrap(encrypted), new int[0]));
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use the type id and the ciphertext bytes.
        final EncryptedPrivateKey other = (EncryptedPrivateKey) o;
        return (other.version == version) && BufferUtil.bytesEqual(encrypted, other.encrypted);
    }

    @Override
    public int hashCode() {
        return version ^ Arrays.hashCode(encrypted);
    }

    public final void writeTo(ByteBuffer out) {
        out.put((byte) 1);
        out.put(version);
        BufferUtil.writeCompactInt(encrypted.length, out);
        out.put(encrypted);
    }

    public static EncryptedPrivateKey decode(ByteBuffer in) {
        return new EncryptedPrivateKey(in);
    }
}
