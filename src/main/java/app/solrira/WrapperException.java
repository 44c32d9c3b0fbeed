/*
 * wrap returns an existing WrapperException as it is, so wrapping never nests. Any other exception
 * becomes its cause through the private constructor.
 */
package app.solrira;

public final class WrapperException extends SolriraException
{   private WrapperException(SolriraException e) { super(e); }
    public WrapperException(String s) { super(s); }
    
    public static WrapperException wrap(SolriraException e)
    {   return e instanceof WrapperException ? (WrapperException)e : new WrapperException(e);
    }
}
