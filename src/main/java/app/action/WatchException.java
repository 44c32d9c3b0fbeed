/*
 * Wraps any exception as its cause inside a checked exception.
 */
package app.action;

public final class WatchException extends Exception {

    public WatchException(Exception e) {
        super(e);
    }
}
