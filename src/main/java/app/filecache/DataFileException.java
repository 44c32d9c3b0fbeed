package app.filecache;

/**
 * Unchecked failure to read a data file's records; readers that catch it go on at the next
 * segment.
 */
public final class DataFileException extends RuntimeException {
}
