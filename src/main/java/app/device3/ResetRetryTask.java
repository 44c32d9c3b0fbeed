/*
 * Delayed retry from ConnectionResetCallback; it rechecks shouldReconnect before starting a
 * non-forced reconnect.
 */
package app.device3;

final class ResetRetryTask implements Runnable {
  final ConnectionResetCallback owner;

  ResetRetryTask(ConnectionResetCallback owner) {this.owner = owner;}

  @Override
  public final void run() {
    if (this.owner.device.shouldReconnect()) {
      this.owner.device.resetConnection(false);
    }
  }
}
