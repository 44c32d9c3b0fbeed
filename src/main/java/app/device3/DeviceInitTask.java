/*
 * Initializes a device after it connects. It fetches the device's general infos, checks the
 * registration id, applies the reported name and product id, probes file I/O support, refreshes
 * remote access settings when authenticated, and checks the welcome step. It then marks the device
 * ready, starts share loading and fires events. It runs again every 30 seconds while the welcome
 * step isn't done.
 */
package app.device3;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.infos.GeneralInfo;
import com.lanladex.roof.infos.IInfosInterface;
import com.lanladex.roof.nas_authentication.INasAuthInterface;
import com.lanladex.roof.nas_config.SimpleUser;
import com.lanladex.roof.nas_network.INasNetworkInterface;

import app.access.ElementEvent;
import app.error.FlaggedException;
import sysinfo.SystemInfo;
import app.session.SessionManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class DeviceInitTask implements Runnable {
  final Device2 device;

  DeviceInitTask(Device2 device) {
    this.device = device;
  }

  @Override
  public final void run() {
    try {
      try {
        GeneralInfo infos = device.getService(IInfosInterface.class).get_infos();
        String id = infos.getRegistration_id();
        // An empty registration id skips the check. A non-empty one that parses to another device
        // id drops the direct route, disconnects and forces a new connection instead of applying
        // the infos.
        if (id.length() != 0 && !device.getDeviceId().equals(DeviceId.parse(id))) {
          device.connection.disableDirect();
          device.connection.disconnect();
          device.resetConnection(true);
        } else {
          device.infos = infos;
          // The product id is stored as the config path, which getProductId falls back to.
          device.applySettings(infos.getFriendly_name(), null, null, infos.getProduct_id());
          // Waits at most 30 seconds for the capability check; a timeout leaves fileIoCapable
          // unchanged.
          device.fileIoCapable = device.capabilities.hasCapability("com.lacie.system.fileio.v0.impl.v1",
                                                                   true).checkedGet(30000L, TimeUnit.MILLISECONDS);
        }
      } catch (RoofException e) {
        device.LOG.warn("Could not get device infos for " + device.getDeviceUri(), e);
      } catch (FlaggedException e) {
        device.LOG.warn("Could not update device infos for " + device.getDeviceUri(), e);
      } catch (TimeoutException e) {
        device.LOG.warn("Could not update device infos for " + device.getDeviceUri(), e);
      }
      if (device.isAuthenticated()) {
        try {
          SimpleUser user = device.getService(INasAuthInterface.class).mySelf();
          device.applySettings(null,
                               device.getService(INasNetworkInterface.class).get_remote_access_status(),
                               user.getLogin(), null);
        } catch (RoofException e) {
          device.LOG.warn("could not update remote access status", e);
        } catch (FlaggedException e) {
          device.LOG.warn("could not update remote access status", e);
        } catch (TimeoutException e) {
          device.LOG.warn("could not update remote access status", e);
        }
      }
      // The welcome check runs unless SystemInfo is present and disabled.
      boolean isWelcomeEnabled = true;
      SystemInfo systemInfo = SessionManager.getStatusProvider().getStatusInfo().getService(SystemInfo.class);
      if (systemInfo != null) {
        isWelcomeEnabled = systemInfo.isEnabled();
      }
      if (isWelcomeEnabled) {
        device.updateWelcomeStatus();
      }
      // Set even when the steps above failed, so those failures don't block initShares;
      // welcomeDone still can.
      device.ready = true;
      device.initShares();
      device.fireEvent(ElementEvent.GENERAL, null);
      device.LOG.debug("initialized device " + device);
      device.fireEvent(ElementEvent.DEVICE_STATE, null);
      if (!device.welcomeDone) {
        // Reruns the whole task, not just the welcome check, until the device reports the welcome
        // step done.
        device.executor.schedule(this, 30, TimeUnit.SECONDS);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
