/*
 * Gathers static RSA, AES, hashing and key-derivation helpers built on Bouncy Castle, with an
 * optional native path. Transforms with an IV go through one EncryptionStrategy, which is picked
 * once from nativeEnabled and native support and falls back to JavaAESEncryption if the library
 * can't load. Transforms without an IV always use JavaAESEncryption. SHA-256 digests make the same
 * native-or-Java choice and keep a sticky failure flag. One lazily created SecureRandom feeds key
 * generation, random keys and PKCS#1 padding.
 */
package com.lanladex.common.security.provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.OpenSSLPBEParametersGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

public class CryptoUtils {

    /**
     * Created on first use by getSecureRandom and then shared by every helper here that needs
     * randomness.
     */
    private static SecureRandom secureRandom;
    private static final Logger logger = LoggerFactory.getLogger(CryptoUtils.class);
    /**
     * Built by getStrategy on the first IV-based transform and kept from then on; nativeEnabled is
     * read only at that moment.
     */
    private static EncryptionStrategy strategy = null;
    /**
     * Set once native SHA-256 is unsupported or fails to load; after that createSha256Digest goes
     * straight to Bouncy Castle.
     */
    private static boolean nativeDigestFailed = false;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized SecureRandom getSecureRandom() {
        if (secureRandom == null) {
            secureRandom = new SecureRandom();
        }

        return secureRandom;
    }

    /**
     * Adds one full block and then truncates to a multiple of 16, which gives the next multiple
     * strictly above size: 20 becomes 36 and then 32, and 32 becomes 48 and stays 48. That matches
     * the length AES with PKCS7 padding produces.
     */
    public static long roundUpToBlock(long size) {
        size += 16L;
        return size - size % 16L;
    }

    /**
     * Only has an effect if set before the first IV-based transform and before createSha256Digest
     * is called; when false, both paths use Bouncy Castle.
     */
    public static boolean nativeEnabled = false;

    private static EncryptionStrategy createStrategy() {
        EncryptionStrategy instance;
        if (nativeEnabled) {
            // Touching NativeEncryptionLib loads the native library in its static initializer, so
            // a missing or broken library shows up as one of the three linkage errors caught
            // below, and each of them falls back to JavaAESEncryption.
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

    public static AsymmetricCipherKeyPair generateKeyPair(int keyLength) {
        AsymmetricCipherKeyPair generatedKeyPair;

        // Keys use public exponent 3 and prime certainty 80; keyLength must be large enough to
        // reach the block-size threshold, or the loop keeps generating.
        while(true) {
            RSAKeyPairGenerator kpGen = new RSAKeyPairGenerator();
            RSAKeyGenerationParameters rsaKeyGenParameter = new RSAKeyGenerationParameters(
                BigInteger.valueOf(3),
                getSecureRandom(),
                keyLength,
                80
            );
            kpGen.init(rsaKeyGenParameter);
            generatedKeyPair = kpGen.generateKeyPair();
            // Retry until both keys give a block size of at least 117 bytes
            if(getRsaBlockSize(generatedKeyPair.getPrivate()) >= 117 && getRsaBlockSize(generatedKeyPair.getPublic()) >= 117) {
                break;
            }
        }

        return generatedKeyPair;
    }

    /**
     * For encryption, RSAEngine accepts one byte less than the modulus length, so a 1024-bit
     * modulus gives 128 - 1 = 127.
     */
    private static int getRsaBlockSize(CipherParameters key) {
        RSAEngine engine = new RSAEngine();
        engine.init(true, key);
        return engine.getInputBlockSize();
    }

    public static KeyParameter generateRandomKey(int keyLength) {
        // keyLength is in bits and is truncated to whole bytes, so 128 gives 16 bytes and 130 also
        // gives 16.
        byte[] keyMaterial = new byte[keyLength / 8];
        getSecureRandom().nextBytes(keyMaterial);
        return new KeyParameter(keyMaterial);
    }

    public static RSAKeyParameters decodePublicKey(byte[] publicKeyBytes) {
        try {
            SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(ASN1Primitive.fromByteArray(publicKeyBytes));
            // Reads the SubjectPublicKeyInfo form that encodePublicKey writes; either of the two
            // RSA identifiers passes, and any other key type is rejected before its key data is
            // parsed.
            if (!publicKeyInfo.getAlgorithm().getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption) &&
                !publicKeyInfo.getAlgorithm().getAlgorithm().equals(X509ObjectIdentifiers.id_ea_rsa)) {
                throw new RuntimeException("algorithm identifier in key not recognised");
            }
            // The bit string inside holds its own DER SEQUENCE of modulus and public exponent.
            RSAPublicKey pKey = RSAPublicKey.getInstance(
                (ASN1Sequence)new ASN1InputStream(publicKeyInfo.getPublicKeyData().getBytes()).readObject());
            return new RSAKeyParameters(
                false,
                pKey.getModulus(),
                pKey.getPublicExponent()
            );
        } catch (IOException e) {
            // Malformed DER shows up as an IOException and is rethrown unchecked, the same as in
            // the other codecs here.
            throw new RuntimeException(e);
        }
    }

    public static byte[] getKeyBytes(KeyParameter keyHandle) {
        return keyHandle.getKey();
    }

    public static KeyParameter wrapAesKey(byte[] keyBytes) {
        return new KeyParameter(keyBytes);
    }

    public static RSAPrivateCrtKeyParameters decodePrivateKey(byte[] privateKeyBytes) {
        try {
            // Reads only the PKCS#8 PrivateKeyInfo layout written by encodePrivateKeyPkcs8, not
            // the bare layout from encodePrivateKey.
            ASN1Primitive ret = ASN1Primitive.fromByteArray(privateKeyBytes);
            PrivateKeyInfo pki;

            if ((Object) ret instanceof PrivateKeyInfo) {
                pki = (PrivateKeyInfo) (Object) ret;
            } else if (ret instanceof ASN1Sequence) {
                pki = PrivateKeyInfo.getInstance((ASN1Sequence)ret);
            } else {
                throw new IllegalArgumentException("unknown object in factory: " + ret.getClass().getName());
            }

            if (!pki.getPrivateKeyAlgorithm().getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)) {
                throw new RuntimeException("algorithm identifier in key not recognised");
            }

            // The private key octets hold a PKCS#1 RSAPrivateKey, and its CRT fields map
            // one-to-one onto the returned parameters.
            RSAPrivateKey pKey = RSAPrivateKey.getInstance((ASN1Sequence)pki.parsePrivateKey());

            return new RSAPrivateCrtKeyParameters(pKey.getModulus(), pKey.getPublicExponent(),
                pKey.getPrivateExponent(),
                pKey.getPrime1(),
                pKey.getPrime2(),
                pKey.getExponent1(),
                pKey.getExponent2(),
                pKey.getCoefficient()
            );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] encodePrivateKeyPkcs8(RSAPrivateCrtKeyParameters key) {
        try {
            RSAPrivateKey keyPrim = new RSAPrivateKey(
                key.getModulus(),
                key.getPublicExponent(),
                key.getExponent(),
                key.getP(),
                key.getQ(),
                key.getDP(),
                key.getDQ(),
                key.getQInv()
            );
            // Wraps the PKCS#1 structure in a PKCS#8 PrivateKeyInfo tagged rsaEncryption, which is
            // the form decodePrivateKey reads.
            PrivateKeyInfo prKey = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), keyPrim.toASN1Primitive());
            return prKey.getEncoded();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] encodePrivateKey(RSAPrivateCrtKeyParameters key) {
        try {
            // Produces the bare PKCS#1 RSAPrivateKey encoding, without the PKCS#8 wrapper that
            // decodePrivateKey expects.
            RSAPrivateKey prKey = new RSAPrivateKey(
                key.getModulus(),
                key.getPublicExponent(),
                key.getExponent(),
                key.getP(),
                key.getQ(),
                key.getDP(),
                key.getDQ(),
                key.getQInv()
            );
            return prKey.getEncoded();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] encodePublicKey(RSAKeyParameters key) {
        try {
            RSAPublicKey publicKey = new RSAPublicKey(
                key.getModulus(),
                key.getExponent()
            );
            // Tags the key as rsaEncryption, one of the identifiers decodePublicKey accepts, so
            // the two round-trip.
            SubjectPublicKeyInfo pubKey = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), publicKey);
            return pubKey.getEncoded();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] rsaEncrypt(RSAKeyParameters key, byte[] encrKey) throws CryptoException {
        return rsaProcess(key, encrKey, true);
    }

    public static byte[] rsaDecrypt(RSAKeyParameters key, byte[] decrKey) throws CryptoException {
        return rsaProcess(key, decrKey, false);
    }

    private static byte[] rsaProcess(RSAKeyParameters key, byte[] car, boolean encrypt) throws CryptoException {
        RSAEngine engine = new RSAEngine();
        engine.init(encrypt, key);

        // Uses PKCS#1 v1.5 padding, with the SecureRandom supplying the random padding bytes when
        // encrypting. processBlock handles a single block, so the input must fit one block of the
        // key, and decryption throws a CryptoException on bad padding.
        PKCS1Encoding eng = new PKCS1Encoding(engine);
        eng.init(encrypt, new ParametersWithRandom(key, getSecureRandom()));

        return eng.processBlock(car, 0, car.length);
    }

    public static byte[] sign(RSAKeyParameters key, byte[] msg) throws CryptoException {
        // Hashes msg with SHA-256 and signs its PKCS#1 v1.5 DigestInfo; because init is for
        // signing, key must be the private key.
        RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());
        signer.init(true, key);
        signer.update(msg, 0, msg.length);
        return signer.generateSignature();
    }

    public static ByteBuffer transformBuffer(KeyParameter key, ByteBuffer input, int[] iv, boolean forEncryption, boolean doPadding) {
        ByteBuffer transformed;

        // Without an IV the Java class runs AES with no chaining; only IV-based calls can reach
        // the native strategy.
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

    public static void transformBufferInto(KeyParameter keyBytes, ByteBuffer input, ByteBuffer output, int[] iv, boolean forEncryption, boolean doPadding) {
        // Routes calls the same way as transformBuffer, but writes into the caller's output
        // buffer.
        if (iv == null) {
            new JavaAESEncryption().transform(keyBytes, input, output, null, forEncryption, doPadding);
        } else {
            byte[] ivb = deriveIv(keyBytes, iv);
            getStrategy().transform(keyBytes, input, output, ivb, forEncryption, doPadding);
        }
    }

    // Derives a 16 byte IV from the key and the given ints; an empty or zero-led array gives an all-zero IV
    private static byte[] deriveIv(KeyParameter keyBytes, int[] iv) {
        byte[] ivb;

        if (iv.length == 0 || iv[0] == 0) {
            ivb = new byte[16];

        } else {
            // Cycles the ints through four big-endian slots, so {5, 7} fills the 16 bytes as 5, 7,
            // 5, 7, and an array longer than four contributes only its first four.
            ByteBuffer buffer = ByteBuffer.allocate(16);
            for (int i = 0; i < 4; ++i) {
                buffer.putInt(iv[i % iv.length]);
            }
            org.bouncycastle.crypto.Digest digest = new SHA256Digest();
            ivb = buffer.array();
            // SHA-256 runs over the key bytes and then those 16 bytes; hash bytes 2 through 17 are
            // then copied over the buffer's array, so the IV depends on both the key and the ints.
            digest.update(keyBytes.getKey(), 0, keyBytes.getKey().length);
            digest.update(ivb, 0, ivb.length);

            byte[] hash = new byte[digest.getDigestSize()];
            digest.doFinal(hash, 0);

            System.arraycopy(hash, 2, ivb, 0, ivb.length);
        }
        return ivb;
    }

    public static boolean keysEqual(KeyParameter keyBytes1, KeyParameter keyBytes2) {
        // Compares key contents rather than identity; keyHash hashes the same contents, so equal
        // keys give equal hashes.
        return org.bouncycastle.util.Arrays.areEqual(keyBytes1.getKey(), keyBytes2.getKey());
    }

    public static int keyHash(KeyParameter keyBytes) {
        return Arrays.hashCode(keyBytes.getKey());
    }

    public static Digest createDigest() {
        // Returns SHA-1 through the Bouncy Castle adapter, never the native path.
        return new BcDigestAdapter(new SHA1Digest());
    }

    public static Digest createSha256Digest() {
        Digest impl;
        // A native digest is returned only when the library reports SHA-256 support; every other
        // outcome, including a plain "not supported", falls through and sets nativeDigestFailed.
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
            impl = new BcDigestAdapter(new SHA256Digest());
        } else {
            impl = new BcDigestAdapter(new SHA256Digest());
        }
        return impl;
    }

    public static byte[] hashWithSha256(KeyParameter keyHandle, byte[] bytesToHash) {
        return hashWithDigest(keyHandle, bytesToHash, createSha256Digest());
    }

    private static byte[] hashWithDigest(KeyParameter keyHandle, byte[] bytesToHash, Digest digest) {
        try {
            // HMac takes the digest's block length from elsewhere, and DigestBridge exposes only
            // an algorithm name, so that name must match the wrapped digest; the 32-byte asserts
            // hold for SHA-256.
            HMac hMac = new HMac(new DigestBridge(digest, "SHA-256"));
            hMac.init(keyHandle);
            hMac.update(bytesToHash, 0, bytesToHash.length);

            int macSize = hMac.getMacSize();
            assert 32 == macSize;
            byte[] hash = new byte[macSize];
            int actualLength = hMac.doFinal(hash, 0);
            assert macSize == actualLength;
            return hash;
        } finally {
            // Disposing in finally, even on failure, means the Digest passed in can't be used
            // after this call.
            digest.dispose();
        }
    }

    public static org.bouncycastle.crypto.Digest createPlainDigest() {
        // Plain MD5 from Bouncy Castle, returned without the disposable wrapper.
        return new MD5Digest();
    }

    public static byte[] deriveKey(String badePw, String salt, int keySize) {
        try {
            // (keySize << 3) / 8 equals keySize for values that don't overflow, so keySize counts
            // bytes: 32 gives 256 bits and a 32-byte key.
            final int keySizeBytes = (keySize << 3) / 8;

            // OpenSSL-style derivation over the UTF-8 salt and password; this generator takes no
            // iteration count.
            OpenSSLPBEParametersGenerator gen = new OpenSSLPBEParametersGenerator();
            gen.init(salt.getBytes("UTF-8"), badePw.getBytes("UTF-8"));

            KeyParameter key = (KeyParameter) gen.generateDerivedParameters(keySizeBytes * 8);
            return key.getKey();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this catch exists only to satisfy the
            // checked exception.
            throw new RuntimeException(e);
        }
    }
}
