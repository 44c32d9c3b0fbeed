/*
 * Computes SHA-256 in native code behind the DisposableDigest checks, so its methods throw once
 * disposed, and nativeDispose runs only through dispose. Its static initializer loads the native
 * library the same way NativeAESEncryption does.
 */
package com.lanladex.common.security.provider;

import java.nio.ByteBuffer;

public class NativeSHA256Digest extends DisposableDigest {
    private static int SHA256_DIGEST_SIZE = 32;

    static {
        NativeEncryptionLib.currentMillis(); // For native lib to get loaded
    }

    private volatile long nativeState;
    private volatile Object javaState;

    @Override
    protected final int doFinalInternal(ByteBuffer out) {
        // Checked only when assertions are enabled, so callers themselves must leave room for 32
        // bytes.
        assert (out.remaining() >= SHA256_DIGEST_SIZE);

        return nativeDoFinal(out);
    }

    @Override
    protected final int queryDigestSize() {
        return nativeGetDigestSize();
    }

    @Override
    protected final void updateInternal(ByteBuffer data) {
        nativeUpdate(data);
    }

    @Override
    protected final void disposeInternal() {
        nativeDispose();
    }

    @Override
    protected final void finishBulkInternal(ByteBuffer out) {
        assert (out.capacity() - out.position() > SHA256_DIGEST_SIZE);

        // Uses 100000 iterations, the same total of hash finishes that
        // BcDigestAdapter.finishBulkInternal performs in Java.
        nativeMultiDoFinal(100000, out);
    }

    private native int nativeDoFinal(ByteBuffer out);

    private native void nativeDispose();

    private native int nativeGetDigestSize();

    private native void nativeUpdate(ByteBuffer data);

    private native void nativeMultiDoFinal(int iterations, ByteBuffer data);
}
