/*
 * SolriraException with no message; only app.solrira code can construct it.
 */
package app.solrira;

public final class AbortException extends SolriraException
{   protected AbortException() { super((String)null); }
}
