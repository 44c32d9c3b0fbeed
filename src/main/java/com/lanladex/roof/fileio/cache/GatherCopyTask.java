package com.lanladex.roof.fileio.cache;

import futures.ListenableFuture;
import futures.SettableFuture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Gathers buffer data into the given buffer once all pending buffers are ready and signals completion
 * through a future.
 */
final class GatherCopyTask implements Runnable {

    /**
     * Constructor.
     * 
     * @param owner
     *            The cache this task belongs to.
     * @param buffer
     *            Buffer to fill.
     * @param offset
     *            Offset in the first pending buffer to copy from.
     * @param length
     *            Amount to copy
     * @param pending
     *            Buffers to read from.
     * @param futures
     *            Futures for the pending buffers.
     * @param result
     *            Future to signal completion.
     */
    GatherCopyTask(final AsyncFileCache owner, final ByteBuffer buffer, final int offset, final int length, final ListenableFuture pending, final ArrayList futures, final SettableFuture result) {
        this.owner = owner;
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
        this.pending = pending;
        this.futures = futures;
        this.result = result;
    }

    /**
     * Blocks until the pending list resolves, then copies into the target in list order. Holding
     * the target's monitor for the whole gather keeps others that synchronize on it from seeing a
     * partial copy.
     */
    @Override
    public final void run() {
        try {
            synchronized (buffer) {
                int offset = this.offset;
                int length = this.length;
                int index = 0;
                for (final Object element : (List) pending.get()) {
                    // Shadows the target field; the target is this.buffer below.
                    final ByteBuffer buffer = (ByteBuffer) element;
                    if (buffer == null) {
                        // buffer not available: wait for its future to complete
                        ((ListenableFuture) futures.get(index)).get();
                    } else {
                        synchronized (buffer) {
                            final int oldLimit = buffer.limit();
                            buffer.mark();
                            try {
                                buffer.position(offset + buffer.position());
                                final int remaining = buffer.remaining();
                                if (length < remaining) {
                                    buffer.limit(buffer.position() + length);
                                }
                                this.buffer.put(buffer);
                                // Subtracts what was available, not what was copied, so length
                                // goes negative on the last buffer, hence the <= 0 test. For
                                // example, offset 100, length 5000 and 4096-byte buffers copy 3996
                                // then 1004, leaving length at -3092.
                                length -= remaining;
                            } finally {
                                buffer.limit(oldLimit);
                                buffer.reset();
                            }
                        }
                        if (length <= 0) {
                            break;
                        }
                        // reset offset for next buffer, as only the first buffer has an offset
                        offset = 0;
                    }
                    index += 1;
                }
            }
            // The loop variable is out of scope here, so this is the target buffer.
            result.set(buffer);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag before failing the result.
            Thread.currentThread().interrupt();
            result.setException(e);
        } catch (final ExecutionException e) {
            // Unwraps so the result fails with the original cause.
            result.setException(e.getCause());
        } catch (final RuntimeException e) {
            result.setException(e);
        }
    }

    final AsyncFileCache owner;
    /**
     * Buffer to which the temps are copied.
     */
    private final ByteBuffer buffer;
    /**
     * Initial offset this temp starts at.
     */
    private final int offset;
    /**
     * Length to copy from the temp.
     */
    private final int length;
    /**
     * Pending pooled buffers.
     */
    private final ListenableFuture pending;
    /**
     * Futures for pending pooled buffers.
     */
    private final ArrayList futures;
    /**
     * Future completed with the filled buffer.
     */
    private final SettableFuture result;
}
