package upload.error;

/**
 * Unchecked failure of a transfer; readers catch its subclasses where they can go on.
 */
public class UploadFailure extends RuntimeException {
}
