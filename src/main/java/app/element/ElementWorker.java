/*
 * A LazyItem with no behaviour of its own, created by ElementFactory.
 */
package app.element;

import app.access.KeyPair;
import app.item.LazyItem;
import app.node.ClientContext;

public final class ElementWorker extends LazyItem {
	
	public ElementWorker( final ClientContext cc, final KeyPair kp ) {
		super( cc, kp );
	}

}
