package app.solrira;

/** Wraps exceptions and errors that were not expected. */ 
public final class UnexpectedException extends SolriraException
{   public UnexpectedException(Exception e) { super(e); }
    /**
     * Separate overloads for Exception and Error, so both kinds can be wrapped.
     */
    public UnexpectedException(Error e) { super(e); }
}
