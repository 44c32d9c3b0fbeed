/*
 * Adapts DeviceConnection.openConnection to a raw Callable for the executor; the SocketAddress, or
 * any RoofException or InterruptedException, reaches the caller through the returned future.
 */
package app.device3;

import com.lanladex.roof.exception.RoofException;

import java.util.concurrent.Callable;

final class OpenConnectionTask implements Callable {
	final DeviceConnection connection;
	private final boolean internal;
	private final int port;

	OpenConnectionTask(DeviceConnection connection, int port,
			boolean internal) {
		this.connection = connection;
		this.port = port;
		this.internal = internal;
	}

	@Override
	public final Object call() throws RoofException, InterruptedException {
		return connection.openConnection(port, internal);
	}
}
