package app.http.searcher;

import app.http.HttpResponse;

import java.util.Properties;

/**
 * Answers the requests of the local http frontend whose path starts with its prefix.
 */
public interface Searcher
{
    String getPrefix();

    /**
     * @return the response, or null to let another searcher answer
     */
    HttpResponse search(String uri, Properties header);
}
