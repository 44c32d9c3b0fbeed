/*
 * ErrorHandler whose callbacks all have empty bodies, so each report is ignored and callers carry
 * on.
 */
package app.solrira;

import app.filecache.MissingDataFileException;

public final class NoOpErrorHandler implements ErrorHandler
{   @Override public final void onRecoveryError(ProcessingException e) { }
    @Override public final void onStorageError(ProcessingException e) { }
    @Override public final void onUnexpected(UnexpectedException e) { }
    @Override public final void onJournalError(MissingDataFileException e) { }
}
