package network;

import java.nio.ByteBuffer;
import java.util.Base64;

import app.crypto.PublicKey;

final class CertificateHolder {

    static final PublicKey certificate;

    static {
        // encoded public key: 5-byte header followed by an X.509 SubjectPublicKeyInfo
        // The setting lanladex.server.certificate (base64 of those bytes) points the app at another
        // server's key; without it the given bytes stand.
        String setting = System.getProperty("lanladex.server.certificate");
        byte[] bytes = setting != null ? Base64.getDecoder().decode(setting) : new byte[299]; // PUBLIC_KEY_PLACEHOLDER
        // Decoded once, when the class first loads, and then shared by every caller.
        certificate = PublicKey.decode(ByteBuffer.wrap(bytes));
    }
}
