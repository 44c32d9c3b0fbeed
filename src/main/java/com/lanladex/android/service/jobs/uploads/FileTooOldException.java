/*
 * Signals a replace refused by ReplaceFileUploadJob's size check; run() fails without logging.
 */
package com.lanladex.android.service.jobs.uploads;

public final class FileTooOldException extends Exception {

}
