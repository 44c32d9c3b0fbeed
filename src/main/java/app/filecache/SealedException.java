package app.filecache;

/**
 * Thrown when a record cannot be appended to a segment any more.
 */
public final class SealedException extends Exception{
}
