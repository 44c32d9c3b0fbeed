/*
 * A deprecated, non-folder item placed directly under the root, whose sharing level depends on a
 * grant lookup.
 */
package app.item;

import app.error.FlaggedException;
import app.access.KeyPair;
import app.access.SharingLevel;
import app.node.ClientContext;
import app.entity.Element;

@Deprecated
public final class SharedElement extends BaseNode {

	public SharedElement(ClientContext factory, KeyPair reference) {
		super(factory, reference);
	}

	public final ParentItem getParentItem() {
		return context.getRoot();
	}

	public final SharingLevel getContainer() throws FlaggedException {
		final Element shared = super.getElement();
		// EXPLICIT_RIGHT when the clearance manager's node state for the element's user holds a
		// grant for the element's owner; TRAVERSAL_RIGHT otherwise.
		return shared.getSession().getClearanceManager().nodeState(shared.getUser()).getGrant(shared.getOwner()) != null ? SharingLevel.EXPLICIT_RIGHT : SharingLevel.TRAVERSAL_RIGHT;
	}

	public final byte getStatusFlags() {
		return 6;
	}

	public final boolean isFolder() {
		return false;
	}
	
}
