/*
 * Relays element events from a group element to the node named by the group's self key, after the
 * inherited handling has run; a FlaggedException during the lookup drops the relay.
 */
package app.item;

import app.access.ElementEvent;
import app.access.KeyPair;
import app.entity.Element;
import app.error.FlaggedException;
import app.group.GroupState;
import app.node.ClientContext;

@Deprecated
public final class LegacyItemListener extends LazyItem {

	public LegacyItemListener(ClientContext context, KeyPair key) {
		super(context, key);
	}

	@Override
	public final void onElementEvent(Element source, ElementEvent type, Object info) {
		super.onElementEvent(source, type, info);
		try {
			KeyPair r = new KeyPair(((GroupState) super.getElement()).getSelfKey());
			OwnedNode node = (OwnedNode) context.getElement(r);
			// The relay is skipped when the context returns no node.
			if (node != null) {
				node.notifyEvent(type);
			}
		} catch (FlaggedException e) {
		}
	}
}
