/*
 * Holds a symmetric key encrypted with an RSA public key, plus that public key and its version, so
 * a private key of the same version can recover it. writeTo emits tag 2, the version byte, a
 * compact-int length, the payload bytes, then the public key's own encoding; decode reads the same
 * back.
 */
package app.crypto;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.codec.BufferUtil;
import app.protocol.CryptoException;
import app.security.SymmetricKey;

public class EncryptedPayload {

    private final PublicKey publicKey;
    private final byte[] payload;
    private byte version;

    public EncryptedPayload(PublicKey publicKey, SymmetricKey symmetricKey) {
        assert symmetricKey != null;
        assert publicKey != null;
        this.publicKey = publicKey;
        this.version = publicKey.getVersion();
        this.payload = BufferUtil.readRemaining(this.publicKey.encrypt(symmetricKey.serialize()));
    }

    private EncryptedPayload(ByteBuffer in) {
        final byte head = in.get();
        // Tag 1 has no version byte, so version keeps its default of 0.
        if (head == 2) {
            this.version = in.get();
        } else {
            assert head == 1;
        }

        this.payload = new byte[BufferUtil.readCompactInt(in)];
        in.get(payload);
        this.publicKey = PublicKey.decode(in);
    }

    public final PublicKey getPublicKey() {
        return publicKey;
    }

    public final void checkVersion(PrivateKey privateKey) throws CryptoException {
        privateKey.checkVersion(version);
    }

    public final SymmetricKey decrypt(PrivateKey privateKey) throws CryptoException {
        try {
            // A version mismatch throws before any RSA work; library decryption failures are
            // rewrapped as the app's CryptoException.
            checkVersion(privateKey);
            return SymmetricKey.deserialize(privateKey.decryptToBuffer(payload));
        } catch (org.bouncycastle.crypto.CryptoException e) {
            throw new CryptoException(e);
        }
    }

    public final EncryptedPayload withContent(SymmetricKey symmetricKey) {
        return new EncryptedPayload(publicKey, symmetricKey);
    }

    @Override
    public boolean equals(Object o) {
        // Compares version and payload bytes only, not the public key; hashCode uses the same two
        // fields.
        final EncryptedPayload other = (EncryptedPayload) o;
        return (other.version == version) && BufferUtil.bytesEqual(payload, other.payload);
    }

    @Override
    public int hashCode() {
        return version ^ Arrays.hashCode(payload);
    }

    public final void writeTo(ByteBuffer out) {
        out.put((byte) 2);
        out.put(version);
        BufferUtil.writeCompactInt(payload.length, out);
        out.put(payload);
        publicKey.writeTo(out);
    }

    public static EncryptedPayload decode(ByteBuffer in) {
        return new EncryptedPayload(in);
    }
}
