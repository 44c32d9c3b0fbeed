package app.entity2;

import app.entity.Element;
import app.entity.SessionView;
import app.group.CorruptAdminLinkException;
import app.group.GroupElement;
import app.group.Role;
import errors.ElementException;
import events2.ElementListener;
import pool.TaskExecutor;

final class DeferredLoadListener implements ElementListener {

	final CompanyElement owner;

	DeferredLoadListener(CompanyElement element2) {
		this.owner = element2;
	}

	@Override
	public final void errorOccurred(ElementException ex) {
	}

	@Override
	public final void elementUpdated(Element el) {
	}

	/**
	 * An arrived group without an admin role gets its unlock queued on the session's task engine,
	 * but only when the company's power keys are unlocked here to open the group's admin role.
	 */
	@Override
	public final void elementArrived(Element el) {
		GroupElement res = (GroupElement) el;
		try {
			if (!res.hasAdminRole()) {
				Role r = owner.adminRegistry.hasPowerKeys() ? res.getGroupRoles().unlockAdminRole(owner.adminRegistry.getPowerKeys()) : null;
				if (r != null) {
					SessionView session = res.getSession();
					TaskExecutor executor = session.getTaskExecutor();
					executor.submit(new DeferredLoadTask(this, res, r));
				}
			}
		} catch (ElementException | CorruptAdminLinkException e) {
			e.printStackTrace();
		}
	}

}
