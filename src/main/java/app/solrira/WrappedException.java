/*
 * Checked exception holding another SolriraException as its cause.
 */
package app.solrira;

public final class WrappedException extends SolriraException
{   public WrappedException(SolriraException e) { super(e); }   
}
