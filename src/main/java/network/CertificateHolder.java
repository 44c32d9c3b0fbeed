package network;

import java.nio.ByteBuffer;

import app.crypto.PublicKey;

final class CertificateHolder {

    static final PublicKey certificate;

    static {
        // encoded public key: 5-byte header followed by an X.509 SubjectPublicKeyInfo
        byte[] bytes = new byte[299]; // PUBLIC_KEY_PLACEHOLDER
        // Decoded once, when the class first loads, and then shared by every caller.
        certificate = PublicKey.decode(ByteBuffer.wrap(bytes));
    }
}
