/*
 * Base upload error whose constructors pass the message and cause straight to Exception; the
 * no-argument one sets neither.
 */
package upload.error;

/**
 * Checked upload exception.
 */
public class UploadException extends Exception {

    public UploadException(String message) {
        super(message);
    }

    public UploadException() {
    }

    public UploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
