package app.http.searcher;

import app.http.HttpResponse;

import java.util.Properties;

/**
 * The start page: the status header and a link to the status of the running client.
 */
public final class IndexSearcher implements Searcher
{
    @Override
    public String getPrefix()
    {
        return "/";
    }

    @Override
    public HttpResponse search(final String uri, final Properties header)
    {
        if (!uri.equals("/") && !uri.equals("/index.html"))
        {
            return null;
        }
        return new HttpResponse("200 OK", "text/html",
                "<html><head><link rel=\"stylesheet\" href=\"/default.css\"/></head><body>"
                + "<img src=\"/lanladex-status-header.png\"/>"
                + "<p><a href=\"" + RegistrySearcher.PREFIX + "\">Status</a></p></body></html>");
    }
}
