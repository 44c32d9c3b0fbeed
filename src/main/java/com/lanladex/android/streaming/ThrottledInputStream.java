package com.lanladex.android.streaming;

import java.io.IOException;
import java.io.InputStream;

/**
 * Like UnthrottledInputStream, and reports the stream's start and read position to the server's
 * listener.
 */
final class ThrottledInputStream extends UnthrottledInputStream {

    private long position;
    private boolean started;

    ThrottledInputStream(StreamServer server, InputStream in) {
        super(server, in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            advance(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = super.read(buffer, offset, length);
        if (n > 0) {
            advance(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        position += skipped;
        return skipped;
    }

    private void advance(int n) {
        StreamEventListener listener = server.rateLimiter;
        position += n;
        if (listener != null) {
            if (!started) {
                started = true;
                listener.onStarted();
            }
            listener.onProgress(position);
        }
    }
}
