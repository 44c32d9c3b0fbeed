package app.codec2;

import java.io.IOException;

/**
 * IOException that records the offset at which it occurred.
 */
public final class OffsetIOException extends IOException {

    private long offset = 0;

    /**
     * Keeps the wrapped exception's message and records that exception as the cause.
     */
    public OffsetIOException(long offset, IOException e) {
        super(e.getMessage());
        this.initCause(e);
        this.offset = offset;
    }
}
