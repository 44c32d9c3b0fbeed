package app.error;

/**
 * A runtime wrapper for a flagged exception 
 */
public final class FlaggedExceptionWrapper extends RuntimeException {
    /**
     * A cause that is not a FlaggedException fails with ClassCastException; a null cause gives
     * null.
     */
    public final FlaggedException getFlaggedCause() {
        return (FlaggedException) super.getCause();
    }
}
