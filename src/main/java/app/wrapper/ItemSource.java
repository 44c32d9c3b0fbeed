package app.wrapper;

import app.access.ElementKey;
import app.node.ClientContext;

/**
 * Source of wrapped items.
 */
public interface ItemSource {

	/** @return context of this source */
	ClientContext getOwnerContext();

	/** @return key of this source, or null */
	ElementKey getItemPath();
}
