/*
 * Generates a fresh RSA key pair of size 2048 and wraps both halves with the same version byte.
 */
package app.crypto;

import com.lanladex.common.security.provider.CryptoUtils;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

public final class KeyPair {

    public PrivateKey privateKey;
    public PublicKey publicKey;

    public KeyPair() {
        this('\0');
    }

    private KeyPair(char unused) {
        // The cast keeps only the low 8 bits of System.nanoTime(), so the default version is an
        // arbitrary value in -128..127.
        this((byte) (int) System.nanoTime());
    }

    public KeyPair(byte version) {
        final AsymmetricCipherKeyPair keyPair = CryptoUtils.generateKeyPair(2048);
        privateKey = new PrivateKey((RSAPrivateCrtKeyParameters) keyPair.getPrivate(), version);
        publicKey = new PublicKey((RSAKeyParameters) keyPair.getPublic(), version);
    }
}
