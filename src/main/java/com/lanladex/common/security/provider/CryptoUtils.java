package com.lanladex.common.security.provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import jv.k_2;

import jy.l_2;

import jz.j_2;

public class CryptoUtils {

    private static SecureRandom secureRandom;
    private static final Logger logger = LoggerFactory.getLogger(CryptoUtils.class);
    private static EncryptionStrategy strategy = null;
    private static boolean nativeDigestFailed = false;

    public static synchronized SecureRandom getSecureRandom() {
        if (secureRandom == null) {
            secureRandom = new SecureRandom();
        }

        return secureRandom;
    }

    public static long roundUpToBlock(long size) {
        size += 16L;
        return size - size % 16L;
    }

    public static boolean nativeEnabled = false;

    private static EncryptionStrategy createStrategy() {
        EncryptionStrategy instance;
        if (nativeEnabled) {
            try {
                if (NativeEncryptionLib.supportsAES()) {
                    instance = new NativeAESEncryption();
                } else {
                    logger.debug("");
                    instance = new JavaAESEncryption();
                }
            } catch (ExceptionInInitializerError e) {
                logger.warn("Could not load native encryption library", e);
                instance = new JavaAESEncryption();
            } catch (UnsatisfiedLinkError e) {
                logger.warn("Could not load native encryption library", e);
                instance = new JavaAESEncryption();
            } catch (NoClassDefFoundError e) {
                logger.warn("Could not load native encryption library", e);
                instance = new JavaAESEncryption();
            }
        } else {
            instance = new JavaAESEncryption();
        }
        return instance;
    }

    public static jz.b_2 generateKeyPair(int keyLength) {
        jz.b_2 generatedKeyPair;

        while(true) {
            kd.b_2 kpGen = new kd.b_2();
            kh.e_2 rsaKeyGenParameter = new kh.e_2(
                BigInteger.valueOf(3),
                getSecureRandom(),
                2048
            );
            kpGen.a(rsaKeyGenParameter);
            generatedKeyPair = kpGen.a();
            // Retry until both keys give a block size of at least 117 bytes
            if(getRsaBlockSize(generatedKeyPair.b) >= 117 && getRsaBlockSize(generatedKeyPair.a) >= 117) {
                break;
            }
        }

        return generatedKeyPair;
    }

    private static int getRsaBlockSize(jz.e_2 key) {
        kc.d_2 engine = new kc.d_2();
        engine.a(true, key);
        return engine.a.a();
    }

    public static kh.b_2 generateRandomKey(int keyLength) {
        byte[] keyMaterial = new byte[keyLength / 8];
        getSecureRandom().nextBytes(keyMaterial);
        return new kh.b_2(keyMaterial);
    }

    public static kh.f_2 decodePublicKey(byte[] publicKeyBytes) {
        try {
            jy.d_2 publicKeyInfo = jy.d_2.a(jv.g_2.a(publicKeyBytes));
            if (!publicKeyInfo.a.a.equals(jx.a_2.e_) &&
                !publicKeyInfo.a.a.equals(l_2.l)) {
                throw new RuntimeException("algorithm identifier in key not recognised");
            }
            jy.c_2 pKey = new jy.c_2(
                (k_2)new jv.e_2(publicKeyInfo.b.f()).a());
            return new kh.f_2(
                false,
                pKey.a,
                pKey.b
            );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] getKeyBytes(kh.b_2 keyHandle) {
        return keyHandle.a;
    }

    public static kh.b_2 wrapAesKey(byte[] keyBytes) {
        return new kh.b_2(keyBytes);
    }

    public static kh.g_2 decodePrivateKey(byte[] privateKeyBytes) {
        try {
            jv.g_2 ret = jv.g_2.a(privateKeyBytes);
            jx.b_2 pki;

            if ((Object) ret instanceof jx.b_2) {
                pki = (jx.b_2) (Object) ret;
            } else if (ret instanceof k_2) {
                pki = new jx.b_2((k_2)ret);
            } else {
                throw new IllegalArgumentException("unknown object in factory: " + ret.getClass().getName());
            }

            if (!pki.b.a.equals(jx.a_2.e_)) {
                throw new RuntimeException("algorithm identifier in key not recognised");
            }

            jx.c_2 pKey = new jx.c_2((k_2)pki.a);

            return new kh.g_2(pKey.a, pKey.b,
                pKey.c,
                pKey.d,
                pKey.e,
                pKey.f,
                pKey.g,
                pKey.h
            );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] encodePrivateKeyPkcs8(kh.g_2 key) {
        try {
            jx.c_2 keyPrim = new jx.c_2(
                key.b,
                key.d,
                key.c,
                key.e,
                key.f,
                key.g,
                key.h,
                key.i
            );
            jx.b_2 prKey = new jx.b_2(new jy.a_2(jx.a_2.e_), keyPrim.d());
            return prKey.a();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] encodePrivateKey(kh.g_2 key) {
        try {
            jx.c_2 prKey = new jx.c_2(
                key.b,
                key.d,
                key.c,
                key.e,
                key.f,
                key.g,
                key.h,
                key.i
            );
            return prKey.a();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] encodePublicKey(kh.f_2 key) {
        try {
            jy.c_2 publicKey = new jy.c_2(
                key.b,
                key.c
            );
            jy.d_2 pubKey = new jy.d_2(new jy.a_2(jx.a_2.e_), publicKey);
            return pubKey.a();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] rsaEncrypt(kh.f_2 key, byte[] encrKey) throws j_2 {
        return rsaProcess(key, encrKey, true);
    }

    public static byte[] rsaDecrypt(kh.f_2 key, byte[] decrKey) throws j_2 {
        return rsaProcess(key, decrKey, false);
    }

    private static byte[] rsaProcess(kh.f_2 key, byte[] car, boolean encrypt) throws j_2 {
        kc.d_2 engine = new kc.d_2();
        engine.a(encrypt, key);

        kb.b_2 eng = new kb.b_2(engine);
        eng.a(encrypt, new kh.d_2(key, getSecureRandom()));

        return eng.a(car, 0, car.length);
    }

    public static byte[] sign(kh.f_2 key, byte[] msg) throws j_2 {
        ki.a_2 signer = new ki.a_2(new ka.d_2());
        signer.a(key);
        signer.a(msg, msg.length);
        return signer.a();
    }

    public static ByteBuffer transformBuffer(kh.b_2 key, ByteBuffer input, int[] iv, boolean forEncryption, boolean doPadding) {
        ByteBuffer transformed;

        if (iv == null) {
            transformed = new JavaAESEncryption().transform(key, input, null, forEncryption, doPadding);
        } else {
            byte[] vector = deriveIv(key, iv);
            transformed = getStrategy().transform(key, input, vector, forEncryption, doPadding);
        }

        return transformed;
    }

    private static EncryptionStrategy getStrategy() {
        if (strategy == null) {
            strategy = createStrategy();
        }
        return strategy;
    }

    public static void transformBufferInto(kh.b_2 keyBytes, ByteBuffer input, ByteBuffer output, int[] iv, boolean forEncryption, boolean doPadding) {
        if (iv == null) {
            new JavaAESEncryption().transform(keyBytes, input, output, null, forEncryption, doPadding);
        } else {
            byte[] ivb = deriveIv(keyBytes, iv);
            getStrategy().transform(keyBytes, input, output, ivb, forEncryption, doPadding);
        }
    }

    // Derives a 16 byte IV from the key and the given ints; an empty or zero-led array gives an all-zero IV
    private static byte[] deriveIv(kh.b_2 keyBytes, int[] iv) {
        byte[] ivb;

        if (iv.length == 0 || iv[0] == 0) {
            ivb = new byte[16];

        } else {
            ByteBuffer buffer = ByteBuffer.allocate(16);
            for (int i = 0; i < 4; ++i) {
                buffer.putInt(iv[i % iv.length]);
            }
            jz.h_2 digest = new ka.d_2();
            ivb = buffer.array();
            digest.a(keyBytes.a, 0, keyBytes.a.length);
            digest.a(ivb, 0, ivb.length);

            byte[] hash = new byte[digest.b()];
            digest.a(hash);

            System.arraycopy(hash, 2, ivb, 0, ivb.length);
        }
        return ivb;
    }

    public static boolean keysEqual(kh.b_2 keyBytes1, kh.b_2 keyBytes2) {
        return ba.a_2.a(keyBytes1.a, keyBytes2.a);
    }

    public static int keyHash(kh.b_2 keyBytes) {
        return Arrays.hashCode(keyBytes.a);
    }

    public static Digest createDigest() {
        return new BcDigestAdapter(new ka.c_2());
    }

    public static Digest createSha256Digest() {
        Digest impl;
        if (nativeEnabled && !nativeDigestFailed) {
            try {
                if (NativeEncryptionLib.supportsSHA256Digest()) {
                    return new NativeSHA256Digest();
                }
                logger.debug("");
            } catch (ExceptionInInitializerError e) {
                logger.warn("Could not load native encryption library", e);
            } catch (UnsatisfiedLinkError e) {
                logger.warn("Could not load native encryption library", e);
            } catch (NoClassDefFoundError e) {
                logger.warn("Could not load native encryption library", e);
            }
            nativeDigestFailed = true;
            impl = new BcDigestAdapter(new ka.d_2());
        } else {
            impl = new BcDigestAdapter(new ka.d_2());
        }
        return impl;
    }

    public static byte[] hashWithSha256(kh.b_2 keyHandle, byte[] bytesToHash) {
        return hashWithDigest(keyHandle, bytesToHash, createSha256Digest());
    }

    private static byte[] hashWithDigest(kh.b_2 keyHandle, byte[] bytesToHash, Digest digest) {
        try {
            ke.a_2 hMac = new ke.a_2(new DigestBridge(digest, "SHA-256"));
            hMac.a(keyHandle);
            hMac.a(bytesToHash, bytesToHash.length);

            int macSize = hMac.a();
            assert 32 == macSize;
            byte[] hash = new byte[macSize];
            int actualLength = hMac.a(hash);
            assert macSize == actualLength;
            return hash;
        } finally {
            digest.dispose();
        }
    }

    public static jz.h_2 createPlainDigest() {
        return new ka.b_2();
    }

    public static byte[] deriveKey(String badePw, String salt, int keySize) {
        try {
            final int keySizeBytes = (keySize << 3) / 8;

            kd.a_2 gen = new kd.a_2();
            gen.a(salt.getBytes("UTF-8"), badePw.getBytes("UTF-8"));

            byte[] dk = gen.a(keySizeBytes);
            kh.b_2 key = new kh.b_2(dk, keySizeBytes);
            return key.a;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
