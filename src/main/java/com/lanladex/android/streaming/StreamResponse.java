package com.lanladex.android.streaming;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * An HTTP response of the stream server: status line text, MIME type, extra headers and the body.
 */
public final class StreamResponse {

    final StreamServer server;
    final String status;
    final String mimeType;
    final InputStream data;
    final Properties headers = new Properties();

    StreamResponse(StreamServer server, String status, String mimeType, InputStream data) {
        this.server = server;
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
    }

    StreamResponse(StreamServer server, String status, String mimeType, String text) {
        this(server, status, mimeType, toStream(text));
    }

    private static InputStream toStream(String text) {
        try {
            return new ByteArrayInputStream(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public final void addHeader(String name, String value) {
        headers.put(name, value);
    }
}
