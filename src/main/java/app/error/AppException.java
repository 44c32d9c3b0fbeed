package app.error;

/**
 * A general Exception class for the application.
 */
public class AppException extends Exception {
    public AppException(String msg) {
        super(msg);
    }

    /**
     * The superclass takes the message first, so the arguments are swapped here.
     */
    public AppException(Exception cause, String msg) {
        super(msg, cause);
    }

    public AppException(Exception cause) {
        super(cause);
    }
}
