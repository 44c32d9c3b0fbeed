/*
 * Callbacks for cache failures; all but onStorageError may throw WrappedException, which callers
 * must handle.
 */
package app.solrira;

import app.filecache.MissingDataFileException;

public interface ErrorHandler
{   public void onStorageError(ProcessingException e);
    public void onJournalError(MissingDataFileException e) throws WrappedException;
    public void onUnexpected(UnexpectedException e) throws WrappedException;
    public void onRecoveryError(ProcessingException e) throws WrappedException;
}
