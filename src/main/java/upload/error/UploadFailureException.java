/*
 * Upload error with only the implicit constructor, so it carries no message.
 */
package upload.error;

public final class UploadFailureException extends UploadException {

    
    
}
