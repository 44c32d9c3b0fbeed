/*
 * A ShareableNode fixed at READER access, whose item path is the element key of its reference.
 */
package app.item;

import app.access.AccessLevel;
import app.access.ElementKey;
import app.access.KeyPair;
import app.node.ClientContext;

public final class ReaderElement extends ShareableNode {

	public ReaderElement(KeyPair reference, ClientContext context) {
		super(context, reference);
	}

	public final ElementKey getItemPath() {
		return reference.getElement();
	}

	public final AccessLevel getPermission() {
		return AccessLevel.READER;
	}

}
