/*
 * Disposes a discarded remote-access client on an executor thread; if interrupted during disposal
 * it re-sets the thread's interrupt flag instead of dropping it.
 */
package app.device3;

import com.lanladex.roof.remoteaccess.IRemoteAccessClient;

final class DisposeTask implements Runnable {
	final DeviceConnection connection;
	private final IRemoteAccessClient client;

	DisposeTask(DeviceConnection connection,
			IRemoteAccessClient client) {
		this.connection = connection;
		this.client = client;
	}

	@Override
	public final void run() {
		try {
			DeviceConnection.log.debug("");
			client.dispose();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
