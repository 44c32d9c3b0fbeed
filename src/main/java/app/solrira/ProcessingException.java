/*
 * Non-final SolriraException for processing failures, extended by StorageException.
 */
package app.solrira;

public class ProcessingException extends SolriraException
{   public ProcessingException(String s) { super(s); }
    public ProcessingException(Throwable s) { super(s); }
}
