package app.solrira;

/**
 * The message reads "offile > pos", for example "4096 > 1024". It is not a SolriraException.
 */
public final class RangeException extends Exception
{   public RangeException(long offile, long pos)
    {   super(offile + " > " + pos); 
    }
}
