/*
 * Holds one device's RPC connection as a future and hands out capability interface objects built
 * by per-interface factories, caching those whose factory allows it. reconnect installs a fresh
 * pending connection future and re-points every interface created so far at it. It then drops the
 * device connection, reopens the RPC port asynchronously and passes the pending future and the old
 * disposables to ConnectCallback. authenticate stores the provider and submits ReconnectTask;
 * authenticate(IRpcConnection) tries certificate login first and falls back to username and
 * password. The cachedInterfaces map is the lock for both the cache and the list of created
 * interfaces. The device connection, factory map and async executor must be set before reconnect,
 * getInstance and authenticate are used.
 */
package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.DeviceNotClaimedException;
import com.lanladex.roof.exception.InterfaceUnavailableException;
import com.lanladex.roof.exception.NotInitializedException;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.fileio.FileIOFactory;
import com.lanladex.roof.infos.IInfosInterface;
import com.lanladex.roof.infos.IVolumesFileIOInterface;
import com.lanladex.roof.infos.InfosInterface;
import com.lanladex.roof.infos.VolumesFileIOInterface;
import com.lanladex.roof.nas_authentication.INasAuthInterface;
import com.lanladex.roof.nas_authentication.NasAuthInterface;
import com.lanladex.roof.nas_config.GroupsManagementInterface;
import com.lanladex.roof.nas_config.IGroupsManagementInterface;
import com.lanladex.roof.nas_config.ISharesAccessManagementInterface;
import com.lanladex.roof.nas_config.ISharingInterface;
import com.lanladex.roof.nas_config.ISimpleSharingInterface;
import com.lanladex.roof.nas_config.IUsersManagementInterface;
import com.lanladex.roof.nas_config.SharesAccessManagementInterface;
import com.lanladex.roof.nas_config.SharingInterface;
import com.lanladex.roof.nas_config.SimpleSharingInterface;
import com.lanladex.roof.nas_config.UsersManagementInterface;
import com.lanladex.roof.nas_network.INasNetworkInterface;
import com.lanladex.roof.nas_network.NasNetworkInterface;
import com.lanladex.roof.nas_registration.INasRegistrationInterface;
import com.lanladex.roof.nas_registration.NasRegistrationInterface;
import com.lanladex.roof.remoteaccess.IConnectionListener;
import com.lanladex.roof.welcomexp.IWelcomeXpInterface;
import com.lanladex.roof.welcomexp.WelcomeXpInterface;

import app.certificate.ByteBlob;
import app.crypto.PrivateKey;
import app.device3.ClientFactory;
import app.error.FlaggedException;
import futures.ExceptionalFuture;
import futures.Futures;
import futures.ListeningExecutorService;
import futures.SettableFuture;
import shares.UserManagementFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Capabilities implements ICapabilities {
	private static final Logger log = LoggerFactory.getLogger(Capabilities.class);

	/**
	 * Port that reconnect asks the device connection to open; CapabilitiesJNI also hands it to
	 * native init as the RPC port.
	 */
	public static final int RPC_PORT = 18811;

	private IDeviceConnection deviceConnection;
	/**
	 * Set by setAddress; in this class it appears only in log messages.
	 */
	SocketAddress hostAddress;
	
	/**
	 * Keyed by the requested interface class. Only instances whose factory is cacheable are
	 * stored, so non-cacheable ones are rebuilt on every getInstance call.
	 */
	private Map<Class<?>, Object> cachedInterfaces = new HashMap<Class<?>, Object>();
	/**
	 * Set by setCapabilityFactories; getInstance dereferences it without a null check.
	 */
	private Map<Class<?>, ICapabilityFactory<?>> factories;
	ClientFactory clientFactory;
	
	private ListeningExecutorService asyncExecutor;
	private IConnectionListener connectionListener;
	private IAuthenticationProvider authenticationProvider;
	/**
	 * Every IRoofInterface that getInstance created, cacheable or not, so reconnect can re-point
	 * them and dispose can collect their disposables; nothing here ever removes entries.
	 */
	private List<IRoofInterface> allInterfaces = new ArrayList<IRoofInterface>();
	/**
	 * Outcome of the last authenticate(IRpcConnection) call; reconnect and dispose leave it as it
	 * is.
	 */
	boolean authenticated = false;
	
	/**
	 * Each addCapability call gives its factory the clientFactory and adds one map entry. All the
	 * calls share one try block, so an exception from any of them skips the ones after it, and the
	 * partly filled map is still returned.
	 */
	public static Map<Class<?>, ICapabilityFactory<?>>  createCapabilityFactories(ClientFactory clientFactory) {
		Map<Class<?>, ICapabilityFactory<?>> factories = new HashMap<Class<?>, ICapabilityFactory<?>>();
		try {
			addCapability(new CapabilityFactory<IWelcomeXpInterface>(IWelcomeXpInterface.class, WelcomeXpInterface.class), factories, clientFactory);
			addCapability(new CapabilityFactory<IInfosInterface>(IInfosInterface.class, InfosInterface.class), factories, clientFactory);
			addCapability(new CapabilityFactory<INasAuthInterface>(INasAuthInterface.class, NasAuthInterface.class), factories, clientFactory);
			addCapability(new CapabilityFactory<ISimpleSharingInterface>(ISimpleSharingInterface.class, SimpleSharingInterface.class), factories, clientFactory);
			addCapability(new CapabilityFactory<ISharingInterface>(ISharingInterface.class, SharingInterface.class), factories, clientFactory);
			addCapability(new CapabilityFactory<IVolumesFileIOInterface>(IVolumesFileIOInterface.class, VolumesFileIOInterface.class), factories, clientFactory);
			addCapability(new CapabilityFactory<INasNetworkInterface>(INasNetworkInterface.class, NasNetworkInterface.class), factories, clientFactory);
			addCapability(new CapabilityFactory<INasRegistrationInterface>(INasRegistrationInterface.class, NasRegistrationInterface.class), factories, clientFactory);
			addCapability(new CapabilityFactory<IUsersManagementInterface>(IUsersManagementInterface.class, UsersManagementInterface.class), factories, clientFactory);
			addCapability(new CapabilityFactory<IGroupsManagementInterface>(IGroupsManagementInterface.class, GroupsManagementInterface.class), factories, clientFactory);
			addCapability(new CapabilityFactory<ISharesAccessManagementInterface>(ISharesAccessManagementInterface.class, SharesAccessManagementInterface.class), factories, clientFactory);
			addCapability(new UserManagementFactory(), factories, clientFactory);
			
			addCapability(new FileIOFactory(true), factories, clientFactory);
		} catch (Exception e) {
			log.warn("failed to add interface factory", e);
		}
		return factories;
	}

	
	public static void addCapability(ICapabilityFactory<?> factory, Map<Class<?>, ICapabilityFactory<?>> factories, ClientFactory clientFactory) {
		factory.setClientFactory(clientFactory);
	    // Keyed by getInterfaceClass, so a later factory for the same interface replaces an
	    // earlier one.
	    factories.put(factory.getInterfaceClass(), factory);
	}

	/**
	 * Starts as an already failed future, so isConnected and isConnecting both report false until
	 * reconnect replaces it.
	 */
	ExceptionalFuture<IRpcConnection, RoofException> rpcConnection = Futures.immediateFailedCheckedFuture(new NotInitializedException());

	
	@Override
	public ExceptionalFuture<?, RoofException> reconnect() {
		final ExceptionalFuture<IRpcConnection, RoofException> oldFuture = rpcConnection;
		SettableFuture<IRpcConnection> newFuture = SettableFuture.create();
		// The new pending future is installed before reinstantiateInterfaces runs, because that
		// method reads getRpcConnection and must hand the interfaces the new future rather than
		// the old one.
		rpcConnection = Futures.catching(newFuture, RoofException.MAPPER);
		
		// Reinstantiate the interfaces and collect their old disposables
		List<ExceptionalFuture<? extends IDisposable, RoofException>> dispFutures = reinstantiateInterfaces();
		
		if (oldFuture != null) {
			// The previous connection future is passed on together with the old interface
			// disposables.
			dispFutures.add(oldFuture);
		}
		
		// Any existing device connection is dropped before the RPC port is opened again, tunneled.
		deviceConnection.disconnect();
		
		Futures.addCallback(deviceConnection.openConnectionAsync(RPC_PORT, true),
			new ConnectCallback(this, dispFutures, newFuture));
		
		// The caller gets the new future at once, still pending; ConnectCallback receives the
		// result of openConnectionAsync.
		return rpcConnection;
	}

	/**
	 * With no registered factory this throws InterfaceUnavailableException without declaring it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <I> I getInstance(Class<I> interfaze) {
		try {
			// Lookup and creation both run under the lock, so two threads asking for the same
			// cacheable interface get one shared instance.
			synchronized(cachedInterfaces) {
				I instance = (I) cachedInterfaces.get(interfaze);
				
				if (instance == null) {
					ICapabilityFactory<?> factory = factories.get(interfaze);
					if (factory!=null) {
						// A null from createInstance is returned as null, and the next call tries
						// the factory again.
						instance = (I) factory.createInstance(this);
						
						if (factory.isCacheable()) {
							cachedInterfaces.put(interfaze, instance);
						}
						if (instance instanceof IRoofInterface) {
							allInterfaces.add((IRoofInterface) instance);
						}
					}
					else {
						throw new InterfaceUnavailableException("no factory registered for interface " + interfaze);
					}
				}
				return instance;
			}
		} catch (InterfaceUnavailableException e) {
			// the interface method declares no exceptions, so this is passed on unchecked
			throw Capabilities.<RuntimeException>rethrowUnchecked(e);
		}
	}

	@Override
	public ExceptionalFuture<Boolean, RoofException> authenticate(IAuthenticationProvider authenticationProvider) {
		// The provider is stored before ReconnectTask is submitted. The returned future carries
		// the task's Boolean result, with failures mapped through RoofException.MAPPER.
		this.authenticationProvider = authenticationProvider;
		return Futures.catching(asyncExecutor.submit(new ReconnectTask(this)), RoofException.MAPPER);
	}


	/**
	 * Certificate login is tried only when both the certificate and the key are non-null. If it is
	 * skipped, returns false or throws one of the caught exceptions, username and password are
	 * tried when both are non-null. With no provider, or no usable credentials, the result is
	 * false. The outcome is also stored in the authenticated field.
	 */
	final boolean authenticate(IRpcConnection rpcConnection) {
		boolean authenticated = false;
		if (authenticationProvider != null) {
			try {
				// the provider and the native connection may throw these without declaring them
				if (false) {
					throw (DeviceNotClaimedException) null;
				}
				if (false) {
					throw (FlaggedException) null;
				}
				ByteBlob c = authenticationProvider.getUserCertificate();
				PrivateKey pk = authenticationProvider.getUserPrivateKey();
				if (c != null && pk != null) {
					authenticated = rpcConnection.certAuthenticate(c,pk);
					log.info("certificate authentication to " + hostAddress + " result " + authenticated);
				}
			} catch (DeviceNotClaimedException e) {
			} catch (FlaggedException e) {
				log.error("certificate authentication failed", e);
			} catch (RoofException e) {
				log.error("certificate authentication failed", e);
			}
			if (!authenticated) {
				String username = authenticationProvider.getUsername();
				String password = authenticationProvider.getPassword();
				if (username != null && password != null) {
					try {
						if (false) {
							throw (RoofException) null;
						}
						authenticated = rpcConnection.authenticate(username, password);
						log.info("password authentication to " + hostAddress + " result " + authenticated);
					} catch (RoofException e) {
						log.error("password authentication failed", e);
					}
				}
				
			}
		}
		this.authenticated = authenticated;
		return authenticated;
	}


	final List<ExceptionalFuture<? extends IDisposable, RoofException>> reinstantiateInterfaces() {
		// For each tracked interface, adds its current disposable future to the list and then
		// calls instantiate with the connection future that reconnect has just installed.
		synchronized(cachedInterfaces) {
			List<ExceptionalFuture<? extends IDisposable, RoofException>> dispFutures = new ArrayList<ExceptionalFuture<? extends IDisposable,RoofException>>();
			for (IRoofInterface iRoofInterface : allInterfaces) {
				log.info("reinstantiating interface " + iRoofInterface.getClass().getName() + " for device " + hostAddress);
				dispFutures.add(iRoofInterface.getDisposableFuture());
				iRoofInterface.instantiate(getRpcConnection());
			}
			return dispFutures;
		}
	}

	
	@Override
	public ListeningExecutorService getAsyncExecutor() {
		return asyncExecutor;
	}
	
	@Override
	public void setAsyncExecutor(final ListeningExecutorService asyncExecutor) {
		this.asyncExecutor = asyncExecutor;
	}
	
	
	public IDeviceConnection getDeviceConnection() {
		return this.deviceConnection;
	}
	@Override
	public void setDeviceConnection(IDeviceConnection deviceConnection) {
		// This object is registered as a listener of the device connection, so that connection's
		// errors reach connectionError.
		deviceConnection.addConnectionListener(this);
		this.deviceConnection = deviceConnection;
	}

	/**
	 * forward connection errors to the registered connectionListener
	 */
	@Override
	public void connectionError(RoofException e) {
		IConnectionListener connectionListener = this.connectionListener;
		if (connectionListener != null) {
			connectionListener.connectionError(e);
		}
	}
	
	@Override
	public void connectionError(RoofException e, IRpcConnection iRpcConnection) {
		try {
			// get with a zero timeout succeeds only if the current future has already completed
			// successfully. The identity check then forwards errors only from that current
			// connection. Errors arriving while the future is pending or failed are dropped.
			if (rpcConnection.get(0, TimeUnit.MILLISECONDS)==iRpcConnection) {
				connectionError(e);
			}
		} catch (InterruptedException ignored) {
			// Catching InterruptedException clears the interrupt flag, so it is set again here.
			Thread.currentThread().interrupt();
		} catch (ExecutionException ignored) {
		} catch (TimeoutException ignored) {
		}
	}

	@Override
	public void setConnectionListener(IConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}


	@Override
	public void setAuthenticationProvider(
			IAuthenticationProvider authenticationProvider) {
		this.authenticationProvider = authenticationProvider;
	}

	public IAuthenticationProvider getAuthenticationProvider() {
		return authenticationProvider;
	}


	@Override
	public ExceptionalFuture<Boolean, RoofException> hasCapability(String key, boolean checkForcedCaps) {
		SettableFuture<Boolean> f = SettableFuture.create();
		// Once the capability list arrives, CapabilityCheckCallback gets the key, the flag and the
		// result future.
		Futures.addCallback(getCapabilities(), new CapabilityCheckCallback(this, key, checkForcedCaps, f));
		return Futures.catching(f, RoofException.MAPPER);
	}
	
	@Override
	public ExceptionalFuture<Collection<String>, RoofException> getCapabilities() {
		SettableFuture<Collection<String>> f = SettableFuture.create();
		// The callback runs on asyncExecutor after the connection future completes.
		Futures.addCallback(getRpcConnection(), new FetchCapabilitiesCallback(this, f), asyncExecutor);
		return Futures.catching(f, RoofException.MAPPER);
	}


	@Override
	public ExceptionalFuture<IRpcConnection, RoofException> getRpcConnection() {
		return this.rpcConnection;
	}


	@Override
	public void setAddress(InetSocketAddress address) {
		this.hostAddress = address;
	}

	@Override
	public boolean isConnected() {
		try {
			// A pending future gives false without blocking. A failed one throws from get and also
			// ends in false.
			if (rpcConnection.isDone()) {
				// throws exception if not connected
				rpcConnection.get(0, TimeUnit.MILLISECONDS);
				return true;
			}
		} catch (InterruptedException error) {
			Thread.currentThread().interrupt();
		} catch (Exception ignored) {
		}
		return false;
	}
	
	public boolean isConnecting() {
		// True only while a future installed by reconnect is still pending; the initial and
		// post-dispose futures have already failed, so they report false.
		return !rpcConnection.isDone();
	}
	
	

	final void dispose(List<ExceptionalFuture<? extends IDisposable, RoofException>> dispFutures) {
		// DisposeTask runs on the async executor, so callers of dispose do not wait for it.
		asyncExecutor.submit(new DisposeTask(this, dispFutures));
	}
	
	@Override
	public void dispose() {
		// Gathers each tracked interface's disposable future and then clears it, adds the current
		// connection future, and swaps in a failed future so isConnected turns false. Cached and
		// tracked interfaces stay registered.
		synchronized(cachedInterfaces) {
			List<ExceptionalFuture<? extends IDisposable, RoofException>> dispFutures = new ArrayList<ExceptionalFuture<? extends IDisposable,RoofException>>();
			for (IRoofInterface iRoofInterface : allInterfaces) {
				dispFutures.add(iRoofInterface.getDisposableFuture());
				iRoofInterface.clearDisposableFuture();
			}
			if (rpcConnection != null) {
				dispFutures.add(rpcConnection);
				rpcConnection = Futures.immediateFailedCheckedFuture(new RoofException());
			}
			dispose(dispFutures);
		}
	}


	@Override
	public boolean isAuthenticated() {
		return authenticated;
	}


	public void setClientFactory(ClientFactory clientFactory) {
		this.clientFactory = clientFactory;
	}


	public void setCapabilityFactories(Map<Class<?>, ICapabilityFactory<?>> factories) {
		this.factories = factories;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast is to an erased type parameter, so the checked exception leaves without being
		// declared. The RuntimeException return type only lets callers write throw in front of the
		// call.
		throw (T) thrown;
	}
}
