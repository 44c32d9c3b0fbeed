/*
 * Guards a digest's lifetime: every public operation first checks a disposed flag and then calls
 * the protected hook a subclass supplies. Once dispose has run, any further call, even a second
 * dispose, throws DigestDisposedException.
 */
package com.lanladex.common.security.provider;

import java.nio.ByteBuffer;

public abstract class DisposableDigest implements Digest {
    private boolean isDigestDisposed;

    /**
     * Left empty, so cleanup happens only through an explicit dispose.
     */
    @Override
    protected void finalize() {
    }

    @Override
    public final int doFinal(ByteBuffer out) {
        checkNotDisposed();
        return doFinalInternal(out);
    }

    private void checkNotDisposed() {
        if (isDigestDisposed) {
            throw new DigestDisposedException();
        }
    }

    @Override
    public final int getDigestSize() {
        checkNotDisposed();
        return queryDigestSize();
    }

    @Override
    public final void update(ByteBuffer in) {
        checkNotDisposed();
        updateInternal(in);
    }

    @Override
    public final void dispose() {
        checkNotDisposed();
        // The flag is set before disposeInternal runs, so the digest stays marked disposed even if
        // the hook throws.
        isDigestDisposed = true;
        disposeInternal();
    }

    @Override
    public final void finishBulk(ByteBuffer bulkInput) {
        checkNotDisposed();
        finishBulkInternal(bulkInput);
    }

    protected abstract void disposeInternal();

    protected abstract int queryDigestSize();

    protected abstract void finishBulkInternal(ByteBuffer bulkInput);

    protected abstract int doFinalInternal(ByteBuffer out);

    protected abstract void updateInternal(ByteBuffer in);
}
