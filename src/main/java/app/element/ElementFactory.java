/*
 * Builds lazily loaded elements from a key pair's type. Type 30 yields an ElementWorker bound to
 * this factory's client context, and any other type throws BaseRuntimeException. getSupportedTypes
 * reports that same single type, so both places must change together.
 */
package app.element;

import app.access.KeyPair;
import app.item.LazyItem;
import app.node.ClientContext;
import providers.ElementProvider;
import protocol.BaseRuntimeException;

public final class ElementFactory implements ElementProvider {

	// The instance of the clientContext.
	private ClientContext context;
	
	// Creates a new element factory.
	public ElementFactory( final ClientContext context ) {
		this.context = context;
	}
	
	@Override
	public final LazyItem createElement( final KeyPair parentPair ) {
		switch( parentPair.getType() ) {
			case 30:
				return new ElementWorker( this.context, parentPair );
		}
		throw new BaseRuntimeException( "Unsupported Element Type: " + parentPair );
	}

	@Override
	public final byte[] getSupportedTypes() {
		// A new array is returned on every call.
		return new byte[] { 30 };
	}

}
