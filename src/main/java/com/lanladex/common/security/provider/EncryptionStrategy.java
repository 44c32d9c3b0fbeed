/*
 * The AES transform contract: one form returns a new buffer with the result, the other writes into
 * a buffer the caller supplies; a null iv means no chaining in JavaAESEncryption.
 */
package com.lanladex.common.security.provider;

import java.nio.ByteBuffer;

public interface EncryptionStrategy {
    public ByteBuffer transform(org.bouncycastle.crypto.params.KeyParameter key, ByteBuffer input, byte[] iv, boolean forEncryption, boolean doPadding);

    public void transform(org.bouncycastle.crypto.params.KeyParameter key, ByteBuffer input, ByteBuffer output, byte[] iv, boolean forEncryption, boolean doPadding);
}
