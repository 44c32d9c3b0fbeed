/*
 * Upload error subtype that adds no members to UploadFailure.
 */
package upload.error;

public final class UnavailableUploadException extends UploadFailure {

    
    
}
