/*
 * Loads the native crypto library in its static initializer and exposes its capability checks;
 * currentMillis lets other classes trigger that loading.
 */
package com.lanladex.common.security.provider;

public class NativeEncryptionLib {
    static {
        System.loadLibrary("wualacrypto");
    }


    static long currentMillis() {
        return System.currentTimeMillis();
    }

    public static native boolean supportsAES();

    public static native boolean supportsSHA256Digest();
}
