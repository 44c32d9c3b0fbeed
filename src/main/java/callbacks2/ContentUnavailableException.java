package callbacks2;

import upload.error.UploadException;

/**
 * Thrown when a download is requested for content that cannot be downloaded directly.
 */
public final class ContentUnavailableException extends UploadException { }
