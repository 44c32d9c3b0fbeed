/*
 * Handles the result of an authentication future from Device2.authenticate. A true result when the
 * device was not authenticated before counts as a fresh login: it pulls the remote access status
 * and the user's login into the settings and fires a general event. A false result or a thrown
 * failure is only logged.
 */
package app.device3;

import app.access.ElementEvent;
import com.lanladex.roof.nas_authentication.INasAuthInterface;
import com.lanladex.roof.nas_config.SimpleUser;
import com.lanladex.roof.nas_network.INasNetworkInterface;
import com.lanladex.roof.exception.RoofException;
import app.error.FlaggedException;
import futures.Callback;

import java.util.concurrent.TimeoutException;

final class AuthCallback implements Callback {
  final Device2 device;
  /**
   * Captured before the attempt starts, so a repeated success can be told apart from a new login.
   */
  private final boolean wasAuthenticated;

  AuthCallback(Device2 device, boolean wasAuthenticated) {
    this.device = device;
    this.wasAuthenticated = wasAuthenticated;
  }

  @Override
  public final void onSuccess(Object result) {
    Boolean success = (Boolean) result;
    try {
      // Called on every success, true or false; it only starts share loading once the device is
      // ready and the welcome step is done.
      device.initShares();
      if (!this.wasAuthenticated && success.booleanValue()) {
        device.LOG.debug("authenticated to device " + device.getDeviceUri());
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
        device.fireEvent(ElementEvent.GENERAL, null);
      } else if (!success.booleanValue()) {
        device.LOG.warn("Could not authenticate to device " + device.getDeviceUri());
      }
    } catch (InterruptedException e) {
      // applySettings can be interrupted; the flag is restored so the executor thread still sees
      // it.
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public final void onFailure(Throwable throwable) {
    device.LOG.warn("Could not authenticate to device " + device.getDeviceUri(), throwable);
  }
}
