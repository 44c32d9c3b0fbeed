/*
 * ErrorHandler that logs each report at error level through SLF4J with the message "Solrira error"
 * and rethrows nothing. Three callbacks are final; onUnexpected and logError can be overridden, so
 * a subclass may log differently or throw WrappedException.
 */
package app.solrira;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.filecache.MissingDataFileException;

public class DefaultErrorHandler implements ErrorHandler 
{   private static final Logger log = LoggerFactory.getLogger(DefaultErrorHandler.class);

    @Override
    public final void onRecoveryError(ProcessingException e)
    {   logError(e);
    }

    @Override
    public final void onStorageError(ProcessingException e)
    {   logError(e);
    }

    @Override
    public void onUnexpected(UnexpectedException e) throws WrappedException
    {   logError(e);
    }
    
    @Override
    public final void onJournalError(MissingDataFileException e)
    {   logError(e);
    }
    
    protected void logError(SolriraException e) { log.error("Solrira error", e); }

}
