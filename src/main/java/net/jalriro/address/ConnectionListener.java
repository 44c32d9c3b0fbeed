package net.jalriro.address;

/**
 * Told each time the shared connection goes online or offline.
 */
public interface ConnectionListener {
	void onConnectionStateChanged();
}
