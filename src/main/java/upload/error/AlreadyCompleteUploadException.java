package upload.error;

/**
 * Thrown when a download is asked for data that is already complete.
 */
public final class AlreadyCompleteUploadException extends UploadException {
}
