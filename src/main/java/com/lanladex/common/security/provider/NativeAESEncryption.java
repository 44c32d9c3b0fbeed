/*
 * Sends AES transforms to native code, passing the raw key bytes, iv and flags unchanged.
 */
package com.lanladex.common.security.provider;

import java.nio.ByteBuffer;

class NativeAESEncryption implements EncryptionStrategy {
    static {
        // Any load failure therefore appears when this class is first initialised, and
        // createStrategy catches it and uses JavaAESEncryption instead.
        NativeEncryptionLib.currentMillis(); // For native lib to get loaded
    }

    @Override
    public final ByteBuffer transform(org.bouncycastle.crypto.params.KeyParameter key, ByteBuffer input, byte[] iv, boolean forEncryption, boolean doPadding) {
        return processAES(key.getKey(), input, iv, forEncryption, doPadding);
    }

    @Override
    public final void transform(org.bouncycastle.crypto.params.KeyParameter key, ByteBuffer input, ByteBuffer output, byte[] iv, boolean forEncryption,
        boolean doPadding) {
        processAES(key.getKey(), input, output, iv, forEncryption, doPadding);
    }

    private native ByteBuffer processAES(byte[] keyBytes, ByteBuffer input, byte[] iv,
        boolean forEncryption, boolean doPadding);

    private native void processAES(byte[] keyBytes, ByteBuffer input, ByteBuffer output, byte[] iv,
        boolean forEncryption, boolean doPadding);
}
