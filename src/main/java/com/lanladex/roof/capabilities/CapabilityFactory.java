package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.InterfaceUnavailableException;
import com.lanladex.roof.rpc.Capability;

import app.device3.ClientFactory;

/**
 * This class is a factory to encapsulate all the information necessary to create interfaces.
 * 
 * The factory is a wrapper to keep interfaces, capabilities and implementations together.
 * 
 * This class is not threadsafe.
 * 
 */
final class CapabilityFactory<I> implements ICapabilityFactory<I> {
	private Class<I> interfaceClass;
	private String capability;
	private Class<? extends I> implementationClass;
	/**
	 * Must be set through setClientFactory before createInstance builds an IRoofInterface.
	 * Otherwise the NullPointerException surfaces as InterfaceUnavailableException.
	 */
	private ClientFactory clientFactory;

	public CapabilityFactory(final Class<I> interfaceClass, final Class<? extends I> implClass) {
		this.interfaceClass = interfaceClass;
		// The interface must carry @Capability, or the constructor throws NullPointerException.
		this.capability = interfaceClass.getAnnotation(Capability.class).value();
		this.implementationClass = implClass;
	}

	@Override
	public final I createInstance(final ICapabilities capabilities) throws InterfaceUnavailableException {
		try {
			// The implementation needs a public no-argument constructor.
			final I instance = implementationClass.getConstructor().newInstance();
			if (instance instanceof IRoofInterface) {
				final IRoofInterface roofInstance = (IRoofInterface) instance;
				// Invoker, executor and capabilities are set before instantiate receives the
				// connection future.
				roofInstance.setInvoker(clientFactory.createInvoker());
				roofInstance.setAsyncExecutor(capabilities.getAsyncExecutor());
				roofInstance.setCapabilities(capabilities);
				roofInstance.instantiate(capabilities.getRpcConnection());
			}
			return instance;
		} catch (final Exception e) {
			throw new InterfaceUnavailableException(e);
		}
	}

	/**
	 * Returns the name of the roof-capability the interface awaits.
	 */
	@Override
	public final String getCapability() {
		return this.capability;
	}

	@Override
	public final Class<I> getInterfaceClass() {
		return this.interfaceClass;
	}

	@Override
	public final boolean isCacheable() {
		return true;
	}

	@Override
	public final void setClientFactory(final ClientFactory clientFactory) {
		this.clientFactory = clientFactory;
	}
}
