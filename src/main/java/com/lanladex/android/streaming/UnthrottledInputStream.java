package com.lanladex.android.streaming;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Source stream of a response: each read fails once the server is stopped, and reads at most one
 * remote chunk at a time.
 */
class UnthrottledInputStream extends FilterInputStream {

    final StreamServer server;

    UnthrottledInputStream(StreamServer server, InputStream in) {
        super(in);
        this.server = server;
    }

    final void checkStopped() throws InterruptedIOException {
        try {
            server.checkStopped();
        } catch (InterruptedException e) {
            throw new InterruptedIOException("stream server stopped");
        }
    }

    @Override
    public int read() throws IOException {
        checkStopped();
        return super.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        checkStopped();
        return super.read(buffer, offset, Math.min(length, server.remoteBufferSize));
    }
}
