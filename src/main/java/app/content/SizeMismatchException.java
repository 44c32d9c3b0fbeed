package app.content;

import java.io.IOException;

/**
 * A file gave another number of bytes than its size said.
 */
public class SizeMismatchException extends IOException {
  public SizeMismatchException(long read, long expected) {
    super("Read " + read + " bytes, expected " + expected);
  }
}
