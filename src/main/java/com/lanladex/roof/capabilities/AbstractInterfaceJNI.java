package com.lanladex.roof.capabilities;

/**
 * Base class for JNI wrapper classes.
 * <p>
 * It implements the {@link IDisposable} interface and holds a reference to an
 * {@link IRpcConnection} object.
 * <p>
 * The initialization is done while holding the lock of the connection object.
 */
public abstract class AbstractInterfaceJNI implements IDisposable {
	private IRpcConnection capabilities;
	protected long interfacePointer;

	/**
	 * Initializes a new instance of a wrapper class.
	 * <p>
	 * The provided capabilities object must be a non <code>null</code>
	 * {@link CapabilitiesJNI} instance.
	 * 
	 * @param capabilities
	 *            The capabilities object
	 */
	public void initialize(final IRpcConnection capabilities) {
		// A null argument throws NullPointerException here. Any object other than CapabilitiesJNI
		// fails the cast with ClassCastException.
		synchronized (capabilities) {
			init(((CapabilitiesJNI) capabilities).getClientPointer());
			// Set only after init returns, so if init throws, getRpcClient keeps its earlier
			// value.
			this.capabilities = capabilities;
		}
	}
	
	/**
	 * Retrieve the capabilities object
	 * <p>
	 * Returns the capabilities object passed to initialize(), or
	 * <code>null</code> before initialization.
	 * 
	 * @return The capabilities object
	 */
	public IRpcConnection getRpcClient() {
		return capabilities;
	}

	/**
	 * Initializes the native wrapper object.
	 * 
	 * @param pointer
	 *            The client pointer of the capabilities object
	 */
	protected abstract void init(final long pointer);
}
