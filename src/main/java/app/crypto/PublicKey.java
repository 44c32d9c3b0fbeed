/*
 * Wraps an RSA public key with a version byte and flags, serialized like the private key as tag 1,
 * version, flags, a two-byte length and the encoded key. Instances made from parameters build the
 * encoding on first need; instances decoded from a buffer keep only the bytes and build the key
 * parameters on first use, so each form fills in the other lazily under the object's lock.
 * Equality and hashCode rest on the encoded bytes only.
 */
package app.crypto;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.codec.BufferUtil;
import com.lanladex.common.security.provider.CryptoUtils;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.RSAKeyParameters;

public class PublicKey extends AbstractKey {
    private final byte version;
    private final byte flags;

    private RSAKeyParameters key;
    private byte[] encodedKey;

    PublicKey(RSAKeyParameters key, byte version) {
        this.key = key;
        this.version = version;
        this.flags = 1;
    }

    private PublicKey(ByteBuffer in) {
        final byte b = in.get();
        assert b == 1;
        version = in.get();
        flags = in.get();
        // The key parameters stay null here; getKey decodes them from these bytes.
        encodedKey = new byte[in.getShort()];
        in.get(encodedKey);
    }

    public final ByteBuffer encrypt(ByteBuffer buffer) {
        try {
            // Consumes the input buffer's remaining bytes and returns a new buffer over the
            // ciphertext; library failures become RuntimeExceptions.
            return ByteBuffer.wrap(CryptoUtils.rsaEncrypt(getKey(), BufferUtil.readRemaining(buffer)));
        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    // The key object is decoded lazily from the serialized bytes on first use.
    @Override
    public final synchronized RSAKeyParameters getKey() {
        if (key == null) {
            key = CryptoUtils.decodePublicKey(encodedKey);
        }

        return key;
    }

    public final byte getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getEncodedKey());
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        PublicKey other = (PublicKey) o;
        return Arrays.equals(getEncodedKey(), other.getEncodedKey());
    }

    public final void writeTo(ByteBuffer out) {
        writeKeyBytes(out, getEncodedKey());
    }

    private synchronized byte[] getEncodedKey() {
        if (encodedKey == null) {
            encodedKey = CryptoUtils.encodePublicKey(getKey());
        }
        return encodedKey;
    }

    public final byte[] toBytes() {
        final byte[] bytes = getEncodedKey();
        // The 5 extra bytes hold tag, version, flags and the short length.
        final ByteBuffer out = ByteBuffer.allocate(bytes.length + 5);
        writeKeyBytes(out, bytes);
        return out.array();
    }

    private void writeKeyBytes(ByteBuffer out, byte[] encodedKey) {
        out.put((byte) 1);
        out.put(version);
        out.put(flags);
        out.putShort((short) encodedKey.length);
        out.put(encodedKey);
    }

    public static PublicKey decode(ByteBuffer in) {
        return new PublicKey(in);
    }
}
