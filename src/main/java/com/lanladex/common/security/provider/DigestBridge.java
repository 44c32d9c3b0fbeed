package com.lanladex.common.security.provider;

import java.nio.ByteBuffer;

public final class DigestBridge implements jz.h_2 {
    private final com.lanladex.common.security.provider.Digest digest;
    private final String algorithmName;

    public DigestBridge(com.lanladex.common.security.provider.Digest digest, String algorithmName) {
        this.digest = digest;
        this.algorithmName = algorithmName;
    }

    @Override
    public final int a(byte[] out) {
        int digestSize = b();
        ByteBuffer digestBuffer = ByteBuffer.allocate(digestSize);
        int written = digest.doFinal(digestBuffer);
        digestBuffer.flip();
        byte[] result;
        if (digestBuffer.hasArray()) {
            result = digestBuffer.array();
        } else {
            result = new byte[digestSize];
            digestBuffer.get(result);
        }

        System.arraycopy(result, 0, out, 0, result.length);

        return written;
    }

    @Override
    public final String a() {
        return this.algorithmName;
    }

    @Override
    public final int b() {
        return this.digest.getDigestSize();
    }

    @Override
    public final void c() {
    }

    @Override
    public final void a(byte[] in, int offset, int length) {
        this.digest.update(ByteBuffer.wrap(in, offset, length));
    }
}
