package app.group;

import app.entity.Element;
import app.meta.api.MetaProvider;
import clearance2.GroupRoom;
import errors.ConnectionError;
import errors.ElementException;
import events2.ElementListener;

/**
 * Receives a member's entry of a group (the leaf that names the member's role), unlocks that role
 * and then the group with it, and reports the group to the handler.
 */
final class RootUnlockCallback implements ElementListener {

	private final GroupElement group;
	private final GroupRoom root;
	private final NodeRef member;
	private final ElementListener handler;

	RootUnlockCallback(GroupElement group, GroupRoom root, NodeRef member, ElementListener handler, MetaProvider provider) {
		this.group = group;
		this.root = root;
		this.member = member;
		this.handler = handler;
	}

	@Override
	public void elementUpdated(Element item) {
		elementArrived(item);
	}

	@Override
	public void elementArrived(Element item) {
		final ValueLeaf entry = (ValueLeaf) item;
		try {
			final Role role = group.getGroupRoles().getRole(entry.getNextNode());
			if ( ! role.isDecrypted() )
				role.updateKey(root, member, entry);
			group.createCacheRequest(role);
		}
		catch ( ConnectionError e ) {
			handler.errorOccurred(e);
			return;
		}
		handler.elementArrived(group);
	}

	@Override
	public void errorOccurred(ElementException e) {
		handler.errorOccurred(e);
	}
}
