/*
 * Presents a project Digest as a Bouncy Castle Digest so that Bouncy Castle classes such as HMac
 * can drive it, turning arrays into ByteBuffers and back again.
 */
package com.lanladex.common.security.provider;

import java.nio.ByteBuffer;

public final class DigestBridge implements org.bouncycastle.crypto.Digest {
    private final com.lanladex.common.security.provider.Digest digest;
    private final String algorithmName;

    public DigestBridge(com.lanladex.common.security.provider.Digest digest, String algorithmName) {
        this.digest = digest;
        this.algorithmName = algorithmName;
    }

    @Override
    public final int doFinal(byte[] out, int outOff) {
        int digestSize = getDigestSize();
        // A heap buffer always has a backing array, so the first branch is taken; the whole
        // digest-size array is copied to out, which needs that much room from outOff.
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

        System.arraycopy(result, 0, out, outOff, result.length);

        return written;
    }

    @Override
    public final String getAlgorithmName() {
        return this.algorithmName;
    }

    @Override
    public final int getDigestSize() {
        return this.digest.getDigestSize();
    }

    /**
     * Does nothing, so the state after doFinal is whatever the wrapped digest leaves; the Bouncy
     * Castle digests behind BcDigestAdapter reset in doFinal.
     */
    @Override
    public final void reset() {
    }

    @Override
    public final void update(byte in) {
        update(new byte[] { in }, 0, 1);
    }

    @Override
    public final void update(byte[] in, int offset, int length) {
        // wrap makes a view covering exactly offset to offset + length without copying the array.
        this.digest.update(ByteBuffer.wrap(in, offset, length));
    }
}
