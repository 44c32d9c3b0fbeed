/*
 * Wraps an RSA CRT private key with a version byte and a flags byte. The serialized form from
 * writeTo and toBytes is tag 1, version, flags, a two-byte length and the PKCS#8 encoding, which
 * the ByteBuffer constructor and decode read back. The encoding is computed once and cached, and
 * equality and hashCode rest on it alone, so keys that differ only in version compare equal.
 * Decryption comes in a checked form returning a buffer and unchecked forms returning bytes.
 */
package app.crypto;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.codec.BufferUtil;
import app.protocol.CryptoException;
import com.lanladex.common.security.provider.CryptoUtils;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

public class PrivateKey extends AbstractKey {
    private final byte version;
    private final byte flags;
    private final RSAPrivateCrtKeyParameters key;
    private byte[] encodedKey;

    @Override
    public final RSAKeyParameters getKey() {
        return key;
    }

    PrivateKey(RSAPrivateCrtKeyParameters key, byte version) {
        this.key = key;
        this.version = version;
        // Keys built from parameters always get flags 1.
        this.flags = 1;
    }

    public PrivateKey(ByteBuffer in) {
        final byte b = in.get();
        assert b == 1;
        version = in.get();
        flags = in.get();
        byte[] keyBytes = new byte[in.getShort()];
        in.get(keyBytes);
        key = CryptoUtils.decodePrivateKey(keyBytes);
    }

    public final KeyPair nextKeyPair() {
        // Version + 1 wraps through the byte cast, e.g. 127 becomes -128.
        return new KeyPair((byte) (version + 1));
    }

    public final ByteBuffer decryptToBuffer(byte[] encrypted) throws org.bouncycastle.crypto.CryptoException {
        return ByteBuffer.wrap(CryptoUtils.rsaDecrypt(key, encrypted));
    }

    public final RSAPrivateCrtKeyParameters getKeyData() {
        return key;
    }

    public final void writeTo(ByteBuffer out) {
        writeKeyBytes(out, getEncodedKey());
    }

    private synchronized byte[] getEncodedKey() {
        // Synchronized so concurrent callers share one cached encoding.
        if (encodedKey == null) {
            encodedKey = CryptoUtils.encodePrivateKeyPkcs8(key);
        }
        return encodedKey;
    }

    public final byte[] toBytes() {
        final byte[] bytes = getEncodedKey();
        // The 5 extra bytes cover tag, version, flags and the short length, so the array is
        // exactly the writeTo output.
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

    @Override
    public int hashCode() {
        return Arrays.hashCode(getEncodedKey());
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        PrivateKey other = (PrivateKey) o;
        return Arrays.equals(getEncodedKey(), other.getEncodedKey());
    }

    public static PrivateKey decode(ByteBuffer in) {
        return new PrivateKey(in);
    }

    public final byte[] decryptFrom(ByteBuffer buffer) {
        // Consumes all remaining bytes of the buffer as the ciphertext.
        return decrypt(BufferUtil.readRemaining(buffer));
    }

    public final byte[] decrypt(byte[] encrypted) {
        try {
            // Library decryption failures become unchecked RuntimeExceptions here, unlike
            // decryptToBuffer.
            return CryptoUtils.rsaDecrypt(key, encrypted);
        } catch (org.bouncycastle.crypto.CryptoException e) {
            throw new RuntimeException(e);
        }
    }

    public final void checkVersion(byte version) throws CryptoException {
        // EncryptedPayload calls this to reject ciphertext made for a public key of another
        // version.
        if (this.version != version) {
            throw new CryptoException("Public Key has version " + version + ", but this private key has version " + this.version);
        }
    }

    public final byte getVersion() {
        return version;
    }
}
