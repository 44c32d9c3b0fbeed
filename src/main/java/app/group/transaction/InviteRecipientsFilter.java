/*
 * Lock stage for InviteTransaction. On the first pass it requests the invitee key held in the
 * transaction's group field, the last page of the subject's default role store, the key to remove
 * and the subject's company key, each only when present. On later passes a ValueLeaf element sets
 * the transaction's aborted flag, which makes applyTransition hand over to confirmation and abort.
 * Errors are rethrown except permanent ones on the key to remove, and lockState picks the lock
 * mode from the type of the element's owner.
 */
package app.group.transaction;

import app.access.ElementKey;
import app.entity.Element;
import errors.ElementException;
import app.group.BTreeHeader;
import app.group.GroupElement;
import app.group.GroupRoles;
import app.group.Role;
import app.group.ValueLeaf;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import java.util.ArrayList;
import java.util.Collection;

final class InviteRecipientsFilter extends TargetFinder
{
	final InviteTransaction	transaction;

	InviteRecipientsFilter(InviteTransaction transaction)
	{
		this.transaction = transaction;
	}

	@Override
	public final Collection<ElementKey> findTargets(Element entry, boolean first)
	{
		Collection<ElementKey> targets = null;

		if (first)
		{
			GroupElement subject = (GroupElement)entry;

			targets = new ArrayList<ElementKey>();

			// load the old member state
			targets.add(transaction.group);

			// lock the member list
			GroupRoles aRoles = subject.getGroupRoles();

			assert aRoles != null : aRoles + " was null for " + subject.getOwner();

			Role role = aRoles.getRole(aRoles.getDefaultRoleId());
			BTreeHeader aStore = role.getStore();

			// Only the store's last page is requested; a store with no page adds nothing.
			ElementKey pageTarget = aStore.getLastPage();

			if (pageTarget != null)
			{
				targets.add(pageTarget);
			}

			if (transaction.toRemove != null)
			{
				targets.add(transaction.toRemove);
			}

			ElementKey record = subject.getCompanyId();

			if (record != null)
			{
				targets.add(record);
			}
		} else
		{
			// always request confirmation of the target
			// groups
			if (entry instanceof ValueLeaf)
				transaction.aborted = true;
		}

		// Later passes return null, so they add no further targets.
		return targets;
	}

	@Override
	public final void handleError(ElementException elementException) throws ElementException
	{
		// A permanent failure on toRemove is swallowed so the invite can proceed without that key;
		// errors on any other key, and transient ones on toRemove, are rethrown.
		if (!elementException.getCacheKey().equals(transaction.toRemove) || !elementException.isPermanent())
			throw elementException;
	}

	@Override
	public final LockState lockState(Element target)
	{
		// Owners with type code 67 are locked as TARGET, owners passing isType11 or isType35 are
		// not locked, and all others fall back to the default rule.
		return target.getOwner().getTypeCode() == 67 ? LockState.TARGET
				: target.getOwner().isType11() ? LockState.NONE : target.getOwner().isType35() ? LockState.NONE : super.lockState(target);
	}
}
