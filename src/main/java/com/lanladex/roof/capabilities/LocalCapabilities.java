/*
 * Serves interfaces from a static factory map without any remote connection. Every instance shares
 * that map, the capability listing is built from it, and connection, authentication and capability
 * checks report success at once. Setters for addresses, providers, listeners and executors are
 * accepted and ignored.
 */
package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.InterfaceUnavailableException;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.remoteaccess.IConnectionListener;

import futures.ExceptionalFuture;
import futures.Futures;
import futures.ListeningExecutorService;

import lombok.SneakyThrows;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides all roof-interfaces which are locally available.
 */
public class LocalCapabilities implements ICapabilities {
	private InetAddress hostAddress;
	/**
	 * Keyed by interface class and shared by every instance, because the map is static.
	 */
	private static Map<Class<?>, ICapabilityFactory<?>> factories = new HashMap<Class<?>, ICapabilityFactory<?>>();

	public LocalCapabilities(final InetAddress hostAddress) {
		this.hostAddress = hostAddress;
	}

	@Override
	public ExceptionalFuture<Collection<String>, RoofException> getCapabilities() {
		// One entry per registered factory, in HashMap iteration order; two factories with the
		// same capability name give duplicate entries.
		final Collection<String> result = new ArrayList<String>();
		for (final ICapabilityFactory<?> capabilityFactory : factories.values()) {
			result.add(capabilityFactory.getCapability());
		}
		return Futures.<Collection<String>, RoofException> immediateFuture(result);
	}

	@Override
	public void setAuthenticationProvider(final IAuthenticationProvider authenticationProvider) {
		// ignore
	}

	@Override
	public boolean isAuthenticated() {
		return true;
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public void dispose() {
		// ignore
	}

	/**
	 * SneakyThrows lets the exception from createInstance, and the one thrown below, leave this
	 * method without a throws clause.
	 */
	@Override
	@SneakyThrows
	@SuppressWarnings("unchecked")
	public <I> I getInstance(final Class<I> interfaceClass) {
		final ICapabilityFactory<I> factory = (ICapabilityFactory<I>) factories.get(interfaceClass);
		if (factory != null) {
			// Passing this hands the new interface these capabilities, so a factory such as
			// CapabilityFactory gives it a null async executor and instantiates it against a
			// failed connection future.
			return factory.createInstance(this);
		}
		// Reached for a null or unregistered interface class.
		throw new InterfaceUnavailableException("no factory registered for interface " + interfaceClass);
	}

	@Override
	public void setAddress(final InetSocketAddress addr) {
		// ignore
	}

	public InetAddress getHostAddress() {
		return this.hostAddress;
	}

	@Override
	public void setDeviceConnection(final IDeviceConnection deviceConnection) {
		// ignore
	}

	public String getUsername() {
		return null;
	}

	public String getPassword() {
		return null;
	}

	@Override
	public ExceptionalFuture<Boolean, RoofException> authenticate(final IAuthenticationProvider authenticationProvider) {
		// Authentication always succeeds, matching isAuthenticated.
		return Futures.immediateFuture(true);
	}

	@Override
	public void setAsyncExecutor(final ListeningExecutorService asyncExecutor) {
		// ignore
	}

	@Override
	public ListeningExecutorService getAsyncExecutor() {
		// Factories such as CapabilityFactory pass this null on to the interfaces they create.
		return null;
	}

	@Override
	public ExceptionalFuture<IRpcConnection, RoofException> getRpcConnection() {
		// There is no RPC connection locally, so callers waiting on it get a RoofException at
		// once.
		return Futures.immediateFailedCheckedFuture(new RoofException());
	}

	@Override
	public ExceptionalFuture<Void, RoofException> reconnect() {
		// There is nothing to reconnect, so this completes at once with null.
		return Futures.immediateFuture((Void) null);
	}

	@Override
	public void connectionError(RoofException e) {
		// ignore
	}

	@Override
	public void connectionError(RoofException e, IRpcConnection rpcConnection) {
		// ignore
	}

	@Override
	public ExceptionalFuture<Boolean, RoofException> hasCapability(String cap, boolean exactMatch) {
		// Every capability is reported present, even one with no registered factory, whereas
		// getCapabilities lists only registered ones.
		return Futures.immediateFuture(true);
	}

	@Override
	public void setConnectionListener(IConnectionListener connectionListener) {
		// no remote service, will never invoke the listener
	}

}
