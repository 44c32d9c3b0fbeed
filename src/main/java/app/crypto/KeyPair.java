package app.crypto;

import com.lanladex.common.security.provider.CryptoUtils;
import cipher.GeneratedKeyPair;
import keys.AsymmetricPrivateKey;
import keys.AsymmetricPublicKey;

public final class KeyPair {

    public PrivateKey privateKey;
    public PublicKey publicKey;

    public KeyPair() {
        this('\0');
    }

    private KeyPair(char unused) {
        this((byte) (int) System.nanoTime());
    }

    public KeyPair(byte version) {
        final GeneratedKeyPair keyPair = CryptoUtils.generateKeyPair(2048);
        privateKey = new PrivateKey((AsymmetricPrivateKey) keyPair.privateKey, version);
        publicKey = new PublicKey((AsymmetricPublicKey) keyPair.publicKey, version);
    }
}
