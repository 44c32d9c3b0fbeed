package com.lanladex.android.streaming;

import android.content.Context;
import android.util.Log;

/**
 * Debug-build listener of one stream: logs its start, its read position about once a megabyte,
 * and its messages, under the stream's name. Once closed it logs nothing more.
 */
final class StreamLogger implements StreamEventListener {

    private static final long LOG_STEP = 1024 * 1024;

    private final Context context;
    private final String name;
    volatile boolean closed;
    private long lastLogged = -LOG_STEP;

    StreamLogger(Context context, String name) {
        this.context = context;
        this.name = name != null ? name : "stream";
    }

    @Override
    public final void onStarted() {
        if (!closed) {
            Log.d("lanladex.streaming.StreamLogger", name + ": started");
        }
    }

    @Override
    public final void onProgress(long currentPosition) {
        if (!closed && currentPosition - lastLogged >= LOG_STEP) {
            lastLogged = currentPosition;
            Log.d("lanladex.streaming.StreamLogger", name + ": at byte " + currentPosition);
        }
    }

    @Override
    public final void onMessage(String message) {
        if (!closed) {
            Log.d("lanladex.streaming.StreamLogger", name + ": " + message);
        }
    }
}
