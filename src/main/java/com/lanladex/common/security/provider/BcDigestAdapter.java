/*
 * Adapts a Bouncy Castle digest to the disposable ByteBuffer digest interface, copying between
 * buffers and arrays where needed. It also adds a bulk finish that hashes its own output over and
 * over.
 */
package com.lanladex.common.security.provider;

import java.nio.ByteBuffer;

public final class BcDigestAdapter extends DisposableDigest {
    private org.bouncycastle.crypto.Digest digest;

    public BcDigestAdapter(org.bouncycastle.crypto.Digest digest) {
        this.digest = digest;
    }

    @Override
    protected final int doFinalInternal(ByteBuffer out) {
        byte[] result = new byte[getDigestSize()];
        // Bouncy Castle digests reset after doFinal, so the adapter can start a new hash
        // afterwards; out needs room for getDigestSize() bytes or put throws.
        int written = this.digest.doFinal(result, 0);

        out.put(result);

        return written;
    }

    @Override
    protected final int queryDigestSize() {
        return this.digest.getDigestSize();
    }

    @Override
    protected final void updateInternal(ByteBuffer data) {
        int remaining = data.limit() - data.position();
        if (data.hasArray()) {
            byte[] dataBytes = data.array();
            // Reads the backing array in place and then moves position to the limit, so all
            // remaining input counts as consumed, just as get does in the copying branch.
            this.digest.update(dataBytes, data.arrayOffset() + data.position(), remaining);
            data.position(data.position() + remaining);
        } else {
            byte[] dataBytes = new byte[remaining];
            data.get(dataBytes);
            this.digest.update(dataBytes, 0, dataBytes.length);
        }
    }

    @Override
    protected final void disposeInternal() {
    }


    @Override
    protected final void finishBulkInternal(ByteBuffer data) {
        byte[] digest1 = new byte[getDigestSize()];

        // Each doFinal resets the Bouncy Castle digest, so every later round hashes only the
        // previous output; this first finish plus 99999 rounds is the same iteration count
        // NativeSHA256Digest hands to native code.
        this.digest.doFinal(digest1, 0);

        // Hash the previous result again, 100000 rounds in total
        for (int i = 0; i < 99999; i++) {
            this.digest.update(digest1, 0, digest1.length);
            this.digest.doFinal(digest1, 0);
        }

        data.put(digest1);
    }
}
