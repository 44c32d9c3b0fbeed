package app.http.searcher;

import app.http.HttpResponse;
import app.items.RegistryItem;
import app.registry.Registry;

import java.util.Iterator;
import java.util.Properties;

/**
 * The status page: one section for each item of the registry, read fresh on each request.
 */
public final class RegistrySearcher implements Searcher
{
    static final String PREFIX = "/status";

    private final Registry registry;

    public RegistrySearcher(final Registry registry)
    {
        this.registry = registry;
    }

    @Override
    public String getPrefix()
    {
        return PREFIX;
    }

    @Override
    public HttpResponse search(final String uri, final Properties header)
    {
        final StringBuilder page = new StringBuilder("<html><head><link rel=\"stylesheet\" href=\"/default.css\"/></head><body>");
        for (final Iterator<RegistryItem> items = registry.iterator(); items.hasNext();)
        {
            final RegistryItem item = items.next();
            page.append("<h2>").append(item.getTitle()).append("</h2><p>").append(item.getText()).append("</p>");
        }
        return new HttpResponse("200 OK", "text/html", page.append("</body></html>").toString());
    }
}
