package app.serial.reader;

import codec4.Encodable;
import rpc.errors.ExceptionFactory2;
import rpc.errors.RemoteException;
import protocol.BaseRuntimeException;

/**
 * Creates all classes which may be constructed using the index.
 */
abstract public class MessageFactory extends ExceptionFactory2 {
	/**
	 * @return a message compatible to the given index or null
	 */
	abstract public Encodable findFactory(short idx);

	/**
	 * A single static registry shared by every factory.
	 */
	private static FactoryRegistry registry = new FactoryRegistry();

	public static synchronized void register(MessageFactory factory) {
		registry.register(factory);
	}

	/**
	 * Unlike the registry lookup, this throws instead of returning null for an unknown index.
	 */
	public static Encodable getFactory(short idx) {
		Encodable type = registry.getFactory(idx);
		if (type == null) {
			throw new BaseRuntimeException("No factory found for type " + idx);
		}
		return type;
	}

	@Override
	final protected RemoteException createType(short idx) {
		// Throws ClassCastException if the index resolves to something other than a
		// RemoteException.
		return (RemoteException) findFactory(idx);
	}
}
