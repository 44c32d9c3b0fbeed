package app.http.searcher;

import app.http.HttpResponse;

import java.io.InputStream;
import java.util.Properties;

/**
 * Serves one file from the class path under its own path; when the file isn't there, another
 * searcher answers.
 */
public final class StaticResourceSearcher implements Searcher
{
    private final String path;

    public StaticResourceSearcher(final String path)
    {
        this.path = path;
    }

    @Override
    public String getPrefix()
    {
        return path;
    }

    @Override
    public HttpResponse search(final String uri, final Properties header)
    {
        if (!uri.equals(path))
        {
            return null;
        }
        final InputStream data = StaticResourceSearcher.class.getResourceAsStream(path);
        if (data == null)
        {
            return null;
        }
        return new HttpResponse("200 OK", mimeType(path), data);
    }

    static String mimeType(final String path)
    {
        if (path.endsWith(".css"))
        {
            return "text/css";
        }
        if (path.endsWith(".js"))
        {
            return "application/javascript";
        }
        if (path.endsWith(".png"))
        {
            return "image/png";
        }
        if (path.endsWith(".ico"))
        {
            return "image/x-icon";
        }
        return "application/octet-stream";
    }
}
