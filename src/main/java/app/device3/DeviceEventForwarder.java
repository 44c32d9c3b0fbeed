/*
 * Re-fires every event it receives as an event of the owning device; the original sender is
 * dropped.
 */
package app.device3;

import app.access.ElementEvent;
import app.callback.EventListener;
import torrent.Torrent;

final class DeviceEventForwarder implements EventListener {
  final Device2 device;

  DeviceEventForwarder(Device2 device) {
    this.device = device;
  }

  @Override
  public final void dispatchEvent(Torrent sender, ElementEvent event, Object info) {
    device.fireEvent(event, info);
  }
}
