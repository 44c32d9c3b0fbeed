package app.lookup;

/**
 * No item answers a lookup by name below the given parent.
 */
public class NoSuchItemException extends Exception {
    public NoSuchItemException(Exception cause, Object parent) {
        super("No such item below " + parent, cause);
    }
}
