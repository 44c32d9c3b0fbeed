package app.links;

import app.fault.AbortException;

/**
 * A link could not be renamed because it was not found; the transaction that renames it aborts.
 */
public class LinkRenameException extends AbortException {
    public LinkRenameException(String message) {
        super(message);
    }
}
