/*
 * Base checked exception of the facade layer. getMessage never returns null because it falls back
 * to a translated text, and attachCause hangs a further exception onto the end of the existing
 * cause chain.
 */
package app.fault;

import app.resources.Messages;

/**
 * base class of the facade's checked exceptions; falls back to a translated
 * message when none is given
 */
public class FacadeBaseException extends Exception {

    @Override
    public String getMessage() {
        String message = super.getMessage();
        return message == null ? Messages.get("FacadeApplication.miscreason2")
                : message;
    }

    public FacadeBaseException() {
        super();
    }

    public FacadeBaseException(Throwable t) {
        // A cause without a message contributes its toString instead, so the message is, for
        // example, the cause's class name rather than null.
        super(t.getMessage() == null ? t.toString() : t.getMessage(), t);
    }

    public FacadeBaseException(String s) {
        super(s);
    }

    public FacadeBaseException(String s, Throwable t) {
        super(s, t);
    }

    public final void attachCause(Exception cause) {
        // Walks to the deepest cause. initCause throws there when that cause was already set
        // (IllegalStateException) or would be itself (IllegalArgumentException), and attaching
        // then does nothing.
        Throwable innerCause = this;
        while (innerCause.getCause() != null)
            innerCause = innerCause.getCause();
        try {
            innerCause.initCause(cause);
        } catch (IllegalStateException oops) {
            // ignored
        } catch (IllegalArgumentException oops) {
            // ignored
        }
    }

}
