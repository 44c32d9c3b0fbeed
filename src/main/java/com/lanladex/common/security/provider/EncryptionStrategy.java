package com.lanladex.common.security.provider;

import java.nio.ByteBuffer;

public interface EncryptionStrategy {
    public ByteBuffer transform(kh.b_2 key, ByteBuffer input, byte[] iv, boolean forEncryption, boolean doPadding);

    public void transform(kh.b_2 key, ByteBuffer input, ByteBuffer output, byte[] iv, boolean forEncryption, boolean doPadding);
}
