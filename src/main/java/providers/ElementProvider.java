package providers;

import app.access.KeyPair;
import app.item.LazyItem;

/**
 * Makes the items of some element types: the resolver asks it for each key of a type it lists.
 */
public interface ElementProvider {

	/** A new item for the element with this key. */
	LazyItem createElement(KeyPair reference);

	/** The element type codes this provider makes items for. */
	byte[] getSupportedTypes();
}
