package app.content;

/**
 * A cached content could not be changed or read.
 */
public class ContentException extends Exception {
  public ContentException(String message) {
    super(message);
  }
}
