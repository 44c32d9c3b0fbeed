/*
 * Finds the MessageFactory that knows a given short type id. It searches the registered factories
 * in registration order and caches the first match for each type. Lookups that find nothing are
 * not cached, so they are searched again every time.
 */
package app.serial.reader;

import codec4.Encodable;
import collections.ShortMap;
import rpc.errors.ExceptionFactory2;
import rpc.errors.RemoteException;

import java.util.ArrayList;

public class FactoryRegistry extends ExceptionFactory2 {
	
	private ArrayList<MessageFactory> factories = new ArrayList<MessageFactory>();
	@SuppressWarnings("unchecked")
	private ShortMap<MessageFactory> cache = new ShortMap<MessageFactory>((byte) 0);

	public FactoryRegistry() {
		super();
		// Links itself to RemoteException.FACTORY when constructed.
		RemoteException.FACTORY.link(this);
	}

	public synchronized final void register(MessageFactory factory) {
		factories.add(factory);
	}

	@Override
	final protected RemoteException createType(short type) {
		// The object found is cast to RemoteException; any other type raises ClassCastException.
		return (RemoteException) findFactory(type);
	}

	public final Encodable getFactory(short type) {
		return findFactory(type);
	}

	private Encodable findFactory(short type) {
		MessageFactory lookup = lookupFactory(type);
		if (lookup == null) {
			return null;
		}
		Encodable factory = lookup.findFactory(type);
		assert factory != null;
		return factory;
	}

	private synchronized MessageFactory lookupFactory(short type) {
		MessageFactory lookup = cache.get(type);
		if (lookup == null) {
			for (int i = 0; i < factories.size(); i++) {
				lookup = factories.get(i);
				if (lookup.findFactory(type) != null) {
					// Once a type is cached it keeps this factory, even if factories registered
					// later also know that type.
					cache.put(type, lookup);
					break;
				}
				lookup = null;
			}
		}
		return lookup;
	}
}
