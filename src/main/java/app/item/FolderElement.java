/*
 * A LazyItem subclass that adds nothing; all its behaviour comes from LazyItem.
 */
package app.item;

import app.access.KeyPair;
import app.node.ClientContext;

public final class FolderElement extends LazyItem {
	
	public FolderElement(ClientContext factory, KeyPair reference) {
		super(factory, reference);
	}
	
}
