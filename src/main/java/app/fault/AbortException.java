package app.fault;

/**
 * internal exception which signals the abort of a transaction
 */
public class AbortException extends FacadeBaseException {

    public AbortException(Throwable cause) {
        super(cause);
    }

    /**
     * The no-argument form carries the fixed message "Silent abort".
     */
    public AbortException() {
        super("Silent abort");
    }

    public AbortException(String message) {
        super(message);
    }

}
