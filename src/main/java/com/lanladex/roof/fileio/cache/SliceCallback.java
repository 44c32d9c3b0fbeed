package com.lanladex.roof.fileio.cache;

import futures.Callback;
import futures.SettableFuture;

import java.nio.ByteBuffer;

/**
 * Implementation of {@link Callback} that slices the buffer it receives given offset and length
 * and completes a future with the result.
 */
final class SliceCallback implements Callback {

    /**
     * Creates a callback that slices a received ByteBuffer.
     * 
     * @param owner
     *            The cache this callback belongs to.
     * @param offset
     *            Offset to apply on the slice.
     * @param length
     *            Length of the slice.
     * @param buffer
     *            target buffer, when not given a slice is returned
     * @param future
     *            future completed with the slice
     */
    SliceCallback(final AsyncFileCache owner, final int offset, final int length, final ByteBuffer buffer, final SettableFuture future) {
        // The buffer is stored as given and not copied, so bytes put into it later land in the
        // caller's buffer.
        this.owner = owner;
        this.offset = offset;
        this.length = length;
        this.buffer = buffer;
        this.future = future;
    }

    /**
     * Takes bytes from the received buffer's position plus offset, up to length of them. For
     * example, position 100, offset 10 and length 20 give bytes 110 to 129. The source's position
     * and limit are restored afterwards.
     */
    @Override
    public final void onSuccess(final Object src_) {
        ByteBuffer result;
        ByteBuffer buffer = (ByteBuffer) src_;
        final int oldLimit = buffer.limit();
        // Marks the starting position so reset in finally restores it even if put throws.
        buffer.mark();
        try {
            // apply offset
            buffer.position(buffer.position() + offset);
            // apply length
            if (length < buffer.remaining()) {
                // A length past what remains is not an error: the result is just shorter.
                buffer.limit(buffer.position() + length);
            }
            if (this.buffer != null) {
                // copy buffer
                this.buffer.put(buffer);
                // Returned with its position after the copied bytes, not flipped.
                result = this.buffer;
            } else {
                // return slice
                result = buffer.slice();
            }
        } catch (final RuntimeException e) {
            future.setException(e);
            return;
        } finally {
            buffer.limit(oldLimit);
            buffer.reset();
        }
        future.set(result);
    }

    @Override
    public final void onFailure(final Throwable failure) {
        future.setException(failure);
    }

    final AsyncFileCache owner;
    /** Offset of the slice. */
    private final int offset;
    /** Length of the slice. */
    private final int length;
    /** Buffer in which the slice is copied--if present. */
    private final ByteBuffer buffer;
    /** future to complete once we have the result */
    private final SettableFuture future;
}
