/*
 * Checked root of the app.solrira exceptions, built from a message, a cause, or both.
 */
package app.solrira;

/**
 * Base class for cache exceptions.
 */
public class SolriraException extends Exception
{   public SolriraException(String s) { super(s); }

    public SolriraException(Throwable s) { super(s); }

    public SolriraException(String s, Exception e) { super(s, e); }
}
