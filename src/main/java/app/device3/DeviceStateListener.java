/*
 * Callback told, without details, that a device's state changed.
 */
package app.device3;

public interface DeviceStateListener {
	void onStateChanged();

}
