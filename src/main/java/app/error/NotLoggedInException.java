package app.error;

/**
 * An exception that is thrown when the user is not logged in
 */
public final class NotLoggedInException extends AppException {
    /**
     * Fixed message and no cause.
     */
    public NotLoggedInException() {
        super("Not logged in");
    }
}
