package com.lanladex.common.security.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class CryptoUtilsTest {

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    @Test
    public void aesRoundTripsWithAndWithoutIvAndPadding() {
        KeyParameter key = CryptoUtils.generateRandomKey(128);
        byte[] plain = "seventeen bytes!!".getBytes(StandardCharsets.UTF_8);

        byte[] padded = bytes(CryptoUtils.transformBuffer(key, ByteBuffer.wrap(plain), null, true, true));
        assertEquals(32, padded.length);
        assertArrayEquals(plain, bytes(CryptoUtils.transformBuffer(key, ByteBuffer.wrap(padded), null, false, true)));

        int[] iv = { 7, 8 };
        byte[] chained = bytes(CryptoUtils.transformBuffer(key, ByteBuffer.wrap(plain), iv, true, true));
        assertFalse(java.util.Arrays.equals(padded, chained));
        assertArrayEquals(plain, bytes(CryptoUtils.transformBuffer(key, ByteBuffer.wrap(chained), iv, false, true)));

        // Without padding, whole blocks go through unchanged in length, into a given buffer.
        byte[] block = new byte[32];
        ByteBuffer out = ByteBuffer.allocate(32);
        CryptoUtils.transformBufferInto(key, ByteBuffer.wrap(block), out, iv, true, false);
        out.flip();
        ByteBuffer back = ByteBuffer.allocate(32);
        CryptoUtils.transformBufferInto(key, out, back, iv, false, false);
        assertArrayEquals(block, back.array());
    }

    @Test
    public void hmacSha256MatchesRfc4231() {
        KeyParameter key = CryptoUtils.wrapAesKey("Jefe".getBytes(StandardCharsets.US_ASCII));
        byte[] mac = CryptoUtils.hashWithSha256(key, "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII));
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", Hex.toHexString(mac));
    }

    @Test
    public void rsaKeysEncodeDecryptAndSign() throws Exception {
        AsymmetricCipherKeyPair pair = CryptoUtils.generateKeyPair(2048);
        RSAKeyParameters pub = CryptoUtils.decodePublicKey(CryptoUtils.encodePublicKey((RSAKeyParameters) pair.getPublic()));
        RSAPrivateCrtKeyParameters priv = CryptoUtils.decodePrivateKey(
            CryptoUtils.encodePrivateKeyPkcs8((RSAPrivateCrtKeyParameters) pair.getPrivate()));
        assertEquals(((RSAKeyParameters) pair.getPublic()).getModulus(), pub.getModulus());

        byte[] secret = "a symmetric key".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = CryptoUtils.rsaEncrypt(pub, secret);
        assertArrayEquals(secret, CryptoUtils.rsaDecrypt(priv, sealed));

        byte[] signature = CryptoUtils.sign(priv, secret);
        RSADigestSigner verifier = new RSADigestSigner(new SHA256Digest());
        verifier.init(false, pub);
        verifier.update(secret, 0, secret.length);
        assertTrue(verifier.verifySignature(signature));
    }
}
