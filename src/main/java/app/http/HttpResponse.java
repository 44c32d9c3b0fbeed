/*
 * Carries an HTTP status line, content type, body stream and extra headers; text bodies are
 * encoded to UTF-8 and held in memory.
 */
package app.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public final class HttpResponse
{
    public final String status;
    public final String contentType;
    public final InputStream body;
    public final Properties headers;

    public HttpResponse(final String status, final String mimeType, final String txt)
    {
        this(status, mimeType, new ByteArrayInputStream(toUtf8Bytes(txt)));
    }

    private static byte[] toUtf8Bytes(final String input)
    {
        try
        {
            // Every Java platform must support UTF-8, so the Error below is not expected to be
            // reached.
            return input.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new Error(e);
        }
    }

    public HttpResponse(final String status, final String mimeType, final InputStream data)
    {
        this.status = status;
        this.contentType = mimeType;
        this.body = data;
        // Starts empty; putHeader adds entries, and a repeated key replaces the earlier value.
        this.headers = new Properties();
    }

    public final void putHeader(final String key, final String value)
    {
        this.headers.put(key, value);
    }
}
