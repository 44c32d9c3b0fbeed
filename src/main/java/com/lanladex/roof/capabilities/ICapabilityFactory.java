/*
 * Builds one interface implementation for a capabilities holder; getInterfaceClass is its map key,
 * and isCacheable decides whether getInstance reuses the instance.
 */
package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.InterfaceUnavailableException;

import app.device3.ClientFactory;

public interface ICapabilityFactory<I> {
	public I createInstance(ICapabilities capabilities) throws InterfaceUnavailableException;
	public boolean isCacheable();
	public String getCapability();
	public Class<I> getInterfaceClass();
	void setClientFactory(ClientFactory clientFactory);
}
