package net.jalriro.address;

import app.platform.PlatformSettings;
import app2.AppLifecycle;
import async.Stoppable;
import io.selector.ChannelClosedException;
import io.selector.Registrar;
import net.talletra.ConnectionDispatcher;
import rpc.errors.DeadlineException;

import java.io.IOException;

/** 
 * Shared proxy connection, created once and kept in a static variable.
 */
public class SharedProxyClient extends ConnectionDispatcher implements Stoppable {
	
	private static SharedProxyClient instance = null;
	private static boolean disposed = false;
	private final ConnectionState connectionState;
	
	/**
	 * Lazily builds the single instance from the global settings. Being synchronized on the class,
	 * concurrent first calls create only one. The shutdown hook is registered after that lock is
	 * left: a session is created holding the lifecycle's lock and then asks for this instance, so
	 * taking the lifecycle's lock while holding this one could deadlock.
	 */
	public static SharedProxyClient getInstance() {
		final SharedProxyClient created;
		synchronized (SharedProxyClient.class) {
			if (instance != null) {
				return instance;
			}
			final PlatformSettings config = AppLifecycle.getGlobalSettings();
			created = instance = new SharedProxyClient(config);
		}
		// Registered so that application stop reaches stop(), the only path that really shuts
		// down.
		AppLifecycle.getInstance().addShutdownHook(created);
		return created;
	}
	
	
	// Constructor:
	
	private SharedProxyClient(PlatformSettings config) {
		super(new DefaultProxyEndpointSource(config), "shared-proxy", true);
		this.connectionState = new ConnectionState(true);
		try {
			super.register();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ChannelClosedException ex) {
			throw new RuntimeException(ex);
		}
	}

	
	// Status:
	
	@Override
	public final void abortAll(DeadlineException cause) {
		// Listeners see offline on every abort; setOnline notifies only if the state was online.
		connectionState.setOnline(false);
		super.abortAll(cause);
	}
	
	@Override
	public final void handle(Registrar selector) throws DeadlineException, ChannelClosedException {
		super.handle(selector);
		// Marked online once processing leaves the connection connected.
		if (state.isConnected())
			connectionState.setOnline(true);
	}

	/** Empty; registration is done once in the constructor. */
	@Override
	public final void register() {
	}

	public final ConnectionState getConnectionState() {
		return connectionState;
	}
	
	
	
	// Stopping:
	
	@Override
	public final void shutdown() {
		// intentionally empty, the instance is shared
	}

	@Override
	public final void stop() {
		// Calls the inherited shutdown directly, since this class's shutdown() does nothing.
		if (! disposed) {
			super.shutdown();
		}
	}

}
