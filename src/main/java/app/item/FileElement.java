/*
 * A LazyItem subclass that adds nothing; all behaviour comes from LazyItem.
 */
package app.item;

import app.access.KeyPair;
import app.node.ClientContext;

public final class FileElement extends LazyItem {
	public FileElement(ClientContext factory, KeyPair reference) {
		super(factory, reference);
	}
}
