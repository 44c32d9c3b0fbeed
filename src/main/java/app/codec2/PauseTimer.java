/*
 * Checked IOException subclass carrying only a message, no cause or fields.
 */
package app.codec2;

import java.io.IOException;

public final class PauseTimer extends IOException {

  public PauseTimer(String message) {
    super(message);
  }
}
