/*
 * Opens a port on one device and returns the socket address to use for it. A known local address
 * wins outright. Otherwise, given an active status and a user certificate, connectRemote creates a
 * remote-access client from the client factory and tries a direct peer connection, then a relayed
 * one. The client, remoteConnected and connecting are shared with connectionError and disconnect,
 * which the remote client reaches as this object's listener. setExecutor and setClientFactory must
 * be called before the async and remote paths, and counters record each outcome for toString.
 */
package app.device3;

import com.lanladex.device.DeviceId;
import com.lanladex.device.DeviceLocator;
import com.lanladex.device.DeviceState;
import com.lanladex.device.SequenceResult;
import com.lanladex.device.StatusResult;
import com.lanladex.roof.capabilities.IAuthenticationProvider;
import com.lanladex.roof.capabilities.IDeviceConnection;
import com.lanladex.roof.exception.DeviceOfflineException;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.remoteaccess.DeviceLocallyAvailableException;
import com.lanladex.roof.remoteaccess.IConnectionListener;
import com.lanladex.roof.remoteaccess.IRemoteAccessClient;
import app.crypto.PrivateKey;
import futures.ListenableFuture;
import futures.ListeningExecutorService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.net.PeerAddress;
import app.codec2.ValueUtils;
import app.codec2.ListenerSet;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicLong;

public class DeviceConnection implements IDeviceConnection, IConnectionListener {
	static final Logger log = LoggerFactory.getLogger(DeviceConnection.class);

	private InetAddress localAddress;
	private IRemoteAccessClient remoteClient;
	/**
	 * True only after connect or connectRelayed succeeded; cleared by disconnect.
	 */
	private boolean remoteConnected;

	private ListeningExecutorService executor;
	private ClientFactory clientFactory;
	/**
	 * Volatile because connectionError reads it without taking the lock that connectRemote holds.
	 */
	private volatile boolean connecting;

	private DeviceState status = DeviceState.OFFLINE;
	private ListenerSet<IConnectionListener> listeners = new ListenerSet<IConnectionListener>();

	/**
	 * Cleared by disableDirect to skip the status lookup and go straight to the relay.
	 */
	private boolean directAllowed = true;

	/**
	 * Outcome counters, printed by toString as success/failure pairs.
	 */
	private final AtomicLong localConnections = new AtomicLong(0);
	private final AtomicLong directConnections = new AtomicLong(0);
	private final AtomicLong directFailures = new AtomicLong(0);
	private final AtomicLong relayedConnections = new AtomicLong(0);
	private final AtomicLong relayedFailures = new AtomicLong(0);
	private final AtomicLong offlineFailures = new AtomicLong(0);
	private final AtomicLong remoteFailures = new AtomicLong(0);
	private final AtomicLong connectionErrors = new AtomicLong(0);
	private DeviceId deviceId;
	private IAuthenticationProvider authProvider;
	private DeviceLocator locator;

	public DeviceConnection(DeviceId deviceId,
			DeviceLocator locator, IAuthenticationProvider authProvider) {
		// A null id skips the format check; an id not shaped like a MAC address only logs a
		// warning.
		if (deviceId != null && !deviceId.isProbablyMacAddress())
			log.warn("WB-880 found irregular device id " + deviceId);

		this.deviceId = deviceId;
		this.locator = locator;
		this.authProvider = authProvider;
	}

	@Override
	public ListenableFuture<SocketAddress> openConnectionAsync(final int port, final boolean internal) {
		return executor.submit(new OpenConnectionTask(this, port, internal));
	}// async

	@Override
	public synchronized SocketAddress openConnection(int port, boolean internal) throws RoofException, InterruptedException {
		SocketAddress address;

		// Example: with a local address set and port 8080, the result is that address at 8080, and
		// no remote client is touched.
		if (localAddress != null) {
			address = new InetSocketAddress(localAddress, port);
			log.info("opened connection to local device {}, address {}", deviceId, address);
			localConnections.incrementAndGet();
		}
		else if (!getStatus().isActive() || authProvider.getUserCertificate() == null) {
			offlineFailures.incrementAndGet();
			throw new DeviceOfflineException();
		}
		else {
			// If no connection exists yet, this can block up to 30000 ms on the direct lookup plus
			// 70000 ms on the relay lookup.
			connectRemote();

			// local copy, disconnect() may clear the field meanwhile
			IRemoteAccessClient remote = remoteClient;

			if (!remoteConnected || remote == null) {
				log.warn("opening remote connection failed for device " + deviceId);
				remoteFailures.incrementAndGet();
				throw new RoofException("opening remote connection failed");
			}

			if (internal)
				address = remote.mapRemotePortToInternalAddress(port);
			else
				address = remote.mapRemotePortToLocalhost(port);
			log.debug("opened connection to remote device " + deviceId + " port " + port + ", local address: " + address);
		}

		return address;
	}

	/**
	 * Returns at once when already connected, reusing the open client; this and openConnection
	 * lock the same object, so one attempt runs at a time.
	 */
	private synchronized void connectRemote() throws InterruptedException {
		if (!remoteConnected) {
			// while set, connectionError() does not disconnect
			connecting = true;
			try {
				StatusResult status = null;

				// Created once and kept until disconnect clears it; registering this object as
				// listener routes its errors into connectionError.
				if (remoteClient == null) {
					IRemoteAccessClient remote = clientFactory.createRemoteAccessClient(authProvider.getUserCertificate());
					remote.setConnectionListener(this);
					remoteClient = remote;
				}
				PrivateKey key = authProvider.getUserPrivateKey();
				IRemoteAccessClient remote = remoteClient;

				if (remote != null) {
					if (directAllowed) {
						status = new StatusResult();
						locator.sendDeviceStatus(status, deviceId);
						// A null peer means no direct address arrived in time, and the relay path
						// is tried.
						PeerAddress peer = status.awaitAddress(30000);
						// Re-read because disconnect() may have cleared the field during the wait.
						IRemoteAccessClient directRemote = remoteClient;
						if (peer != null && directRemote != null) {
							log.debug("opening direct remote connection for device " + deviceId + " with address " + peer);
							remoteConnected = directRemote.connect(peer.getInetAddress(), peer.getPort(), key);
							(remoteConnected ? directConnections : directFailures).incrementAndGet();
						}
					}

					// Reached when direct is disabled, no peer address arrived, or the direct
					// connect failed.
					if (!remoteConnected) {
						log.debug("opening relay connection for device " + deviceId);
						SequenceResult sequence = new SequenceResult();
						locator.sendDeviceSequence(sequence, deviceId);
						PeerAddress relay = sequence.awaitAddress(70_000);
						IRemoteAccessClient peerRemote = remoteClient;
						if (relay == null)
							log.info("Relay address is null! Remote access is probably disabled. deviceId:" + deviceId);
						else if (peerRemote != null) {
							remoteConnected = peerRemote.connectRelayed(relay.toSocketAddress().getAddress(), relay.getPort(),
									sequence.signal(), key);
							(remoteConnected ? relayedConnections : relayedFailures).incrementAndGet();
						}
					}
				}
			}
			finally {
				// Cleared even when a wait is interrupted, so later errors can disconnect again.
				connecting = false;
			}
		}
	}

	public final InetAddress getLocalAddress() {
		return localAddress;
	}

	public final void setLocalAddress(InetAddress address) {
		// Any change, including to or from null, tears down the remote client and tells listeners
		// the device is local; setting the same address again does nothing.
		boolean changed = !ValueUtils.equal(localAddress, address);
		localAddress = address;
		if (changed) {
			disconnect();
			connectionError(new DeviceLocallyAvailableException());
		}
	}

	public final void setAuthProvider(IAuthenticationProvider p) {
		this.authProvider = p;
	}

	/**
	 * A known local address reports ONLINE whatever status was set.
	 */
	public final DeviceState getStatus() {
		return localAddress == null ? status : DeviceState.ONLINE;
	}

	public final void setStatus(DeviceState state) {
		this.status = state;
	}

	public final void setExecutor(ListeningExecutorService executor) {
		this.executor = executor;
	}

	@Override
	public void addConnectionListener(IConnectionListener l) {
		listeners.addListener(l);
	}

	@Override
	public void connectionError(RoofException ex) {
		// Errors while no client exists, and the local-availability notice from setLocalAddress,
		// are not counted.
		if (remoteClient != null && !(ex instanceof DeviceLocallyAvailableException))
			connectionErrors.incrementAndGet();
		log.debug("connection error for " + deviceId);

		// Skipping disconnect here keeps the client that connectRemote is still using.
		if (!connecting)
			disconnect();

		for (IConnectionListener l : listeners)
			l.connectionError(ex);
	}

	@Override
	public void disconnect() {
		// releaseClient reads remoteClient, so it must run before the field is nulled.
		remoteConnected = false;
		releaseClient();
		remoteClient = null;
	}

	public final void setDeviceId(DeviceId deviceId) {
		if (!deviceId.isProbablyMacAddress())
			log.warn("WB-880 found irregular device id " + deviceId);
		this.deviceId = deviceId;
	}

	public final void releaseClient() {
		IRemoteAccessClient rac = remoteClient;
		if (rac != null) {
			// Detached first so the discarded client no longer reports to this object; disposal
			// then runs on the executor.
			rac.setConnectionListener(null);
			executor.execute(new DisposeTask(this , rac));
		}
	}

	public final boolean isRemoteConnected() {
		return remoteConnected;
	}

	final void setClientFactory(ClientFactory factory) {
		clientFactory = factory;
	}

	final void disableDirect() {
		directAllowed = false;
	}

	private static void appendCounts(
			StringBuilder sb, Number a, Number b, String label) {
		// Null counts as zero. Example: 3 and 1 with label D append "3/1 D ", 0 and 2 append "/2 D
		// ", and 0 and 0 append nothing.
		long count = a != null ? a.longValue() : 0;
		long failCount = b != null ? b.longValue() : 0;
		if (count > 0)
			sb.append(count);
		if (failCount > 0)
			sb.append("/").append(failCount);
		if (count > 0 || failCount > 0)
			sb.append(" ").append(label).append(" ");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendCounts(sb, localConnections, null, "L");
		appendCounts(sb, directConnections, directFailures, "D");
		appendCounts(sb, relayedConnections, relayedFailures, "R");
		appendCounts(sb, offlineFailures, null, "O");
		appendCounts(sb, remoteFailures, null, "F");
		appendCounts(sb, connectionErrors, null, "E");
		// Trimmed so the last label's trailing space is dropped; when every counter is zero the
		// counts are left out entirely.
		String s = sb.toString().trim();
		return "DeviceConnection for " + deviceId +
				(connecting ? " connecting" : "") + " " + status + (s.length() > 0 ? " " + s : "");
	}
}// class DeviceConnection
