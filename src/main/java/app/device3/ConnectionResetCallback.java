/*
 * Completes a reconnect started by Device2.resetConnection. On either outcome it clears the
 * connecting flag and wakes threads waiting on it. Success starts device initialization; a failure
 * other than the device being offline schedules a retry while reconnecting is allowed.
 */
package app.device3;

import com.lanladex.roof.exception.DeviceOfflineException;

import app.access.ElementEvent;
import app.session.SessionManager;
import futures.Callback;
import sysinfo.SystemInfo;

final class ConnectionResetCallback implements Callback<Object> {
  final Device2 device;

  ConnectionResetCallback(Device2 device) {
    this.device = device;
  }

  @Override
  public final void onSuccess(Object result) {
    device.connecting.set(false);
    synchronized (device.connecting) {
      device.connecting.notifyAll();
    }
    device.startInitTask();
    device.fireEvent(ElementEvent.DEVICE_STATE, null);
  }

  @Override
  public final void onFailure(Throwable throwable) {
    // Must be cleared first: resetConnection only starts a non-forced reconnect when this flag was
    // false, so the scheduled retry would otherwise do nothing.
    device.connecting.set(false);
    synchronized (device.connecting) {
      device.connecting.notifyAll();
    }
    device.fireEvent(ElementEvent.DEVICE_STATE, null);
    if (!(throwable instanceof DeviceOfflineException) && device.shouldReconnect()) {
      device.LOG.warn("scheduling resetConnection for " + device.getDeviceUri() + ". problem message: "
                      + throwable.getMessage());
      long delay = 60000L;
      SystemInfo systemInfo = SessionManager.getStatusProvider().getStatusInfo().getService(SystemInfo.class);
      if (systemInfo != null) {
        delay = systemInfo.getLongProperty(device.config.getDeviceId().toHexString());
      }
      device.roofServices.getScheduler().submitAfter(delay, new ResetRetryTask(this));
    }
  }
}
