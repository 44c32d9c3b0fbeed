package app.group;

import app.entity.Element;
import app.keyset.MemberRecord;
import errors.ConnectionError;
import errors.ElementException;
import events2.ElementListener;

/**
 * Receives the legacy group state of a group, opens it with the member's record and hands its
 * current role to the group, then reports the group to the handler.
 */
final class MemberUnlockCallback implements ElementListener {

	private final GroupElement group;
	private final MemberRecord entry;
	private final ElementListener handler;

	MemberUnlockCallback(GroupElement group, MemberRecord entry, ElementListener handler) {
		this.group = group;
		this.entry = entry;
		this.handler = handler;
	}

	@Override
	public void elementUpdated(Element item) {
		elementArrived(item);
	}

	@Override
	public void elementArrived(Element item) {
		final GroupState state = (GroupState) item;
		try {
			// setKey does nothing when the state already uses the record's key.
			state.setKey(entry);
			state.deliver(group);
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
