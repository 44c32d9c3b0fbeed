package app.content;

import java.io.IOException;

/**
 * The cached file went away while data was imported into it; the import may be tried again.
 */
public class FileUnavailableException extends IOException {
  public FileUnavailableException(String message) {
    super(message);
  }
}
