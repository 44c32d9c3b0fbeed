package app.http.searcher;

import app.http.HttpResponse;

import java.util.Properties;

/**
 * The answer when no other searcher has one.
 */
public final class NotFoundSearcher implements Searcher
{
    @Override
    public String getPrefix()
    {
        return "/";
    }

    @Override
    public HttpResponse search(final String uri, final Properties header)
    {
        return new HttpResponse("404 Not Found", "text/plain", "Not Found: " + uri);
    }
}
