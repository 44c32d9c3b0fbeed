package app.content;

/**
 * A cached file can't be removed while it is in use.
 */
public class FileBusyException extends Exception {
  public FileBusyException(String message) {
    super(message);
  }
}
