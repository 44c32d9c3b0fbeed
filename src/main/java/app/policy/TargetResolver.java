/*
 * Resolves which role key applies in a group room and records what it sees during locking.
 * findTargets returns the room user's type-6 role keys plus anchor and, when set, alternate.
 * lockState marks a proxy whose peer is anchor as the target and stores its owner in matchedItem,
 * and it keeps a secure element's key info in resource. handleError and pickTarget use anchor and
 * alternate to decide fallbacks.
 */
package app.policy;

import app.access.ElementKey;
import app.access.KeyedEntry;
import app.entity.Element;
import app.entity2.SecureElement;
import errors.ElementException;
import app.crypto.PublicKey;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import security.clearance.ProxyRecord;
import clearance2.GroupRoom;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Filters to find the matching entry among all roles.
 *
 */
public final class TargetResolver extends TargetFinder {
	public ElementKey[] replacements;
	public ElementKey matchedItem;
	public PublicKey resource;
	public boolean sawTarget = false;
	public final ElementKey anchor;
	public ElementKey alternate;

	public TargetResolver(ElementKey myRole, ElementKey alternateRole) {
		anchor = myRole;
		alternate = alternateRole;
	}

	@Override
	public final Collection<ElementKey> findTargets(Element sourceHolder, boolean immediateTarget) {
		Collection<ElementKey> requiredTargets;
		if (sourceHolder instanceof GroupRoom) {
			GroupRoom group = (GroupRoom)sourceHolder;
			ArrayList<ElementKey> roleKeys = new ArrayList<ElementKey>();
			KeyedEntry[] roles = group.getRoles(group.getUser());
			for (KeyedEntry r: roles)
				if (r.getKey().getTypeCode() == 6)
					roleKeys.add(r.getKey());
			roleKeys.add(anchor);
			if (alternate != null)
				roleKeys.add(alternate);
			requiredTargets = roleKeys;
		} else
			requiredTargets = null;
		return requiredTargets;
	}

	@Override
	public final void handleError(ElementException e) throws ElementException {
		// A transient failure on alternate makes it the sole replacement; a permanent one is
		// ignored.
		if (e.getCacheKey().equals(alternate)) {
			if (!e.isPermanent())
				replacements = new ElementKey[] {alternate};
		} else if (e.isPermanent()) {
			// Permanent failures are absorbed, and one on anchor sets sawTarget; transient
			// failures of other keys are rethrown.
			if (e.getCacheKey().equals(anchor))
				sawTarget = true;
		} else
			throw e;
	}

	@Override
	public final ElementKey pickTarget(ElementKey currentTarget, ElementKey entryTarget) {
		// The anchor is kept only when the entry points at it.
		return entryTarget.equals(anchor) ? anchor : currentTarget;
	}

	@Override
	public final LockState lockState(Element holder) {
		boolean matched = false;
		if (holder instanceof ProxyRecord) {
			if (((ProxyRecord)holder).getPeer().equals(anchor)) {
				matchedItem = holder.getOwner();
				matched = true;
				// When the match is the alternate itself, no fallback remains, so alternate and
				// replacements are cleared.
				if (matchedItem.equals(alternate)) {
					alternate = null;
					replacements = null;
				}
			}
		} else if (holder instanceof SecureElement)
			resource = ((SecureElement)holder).getKeyInfo();
		return matched ? LockState.TARGET : LockState.NONE;
	}

}
