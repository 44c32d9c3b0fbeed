package app.content;

/**
 * The state of a cached content could not be stored.
 */
public class ContentAccessException extends ContentException {
  public ContentAccessException(String message, Throwable cause) {
    super(message);
    initCause(cause);
  }
}
