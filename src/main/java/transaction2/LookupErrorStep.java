/*
 * Stage for BatchLookupTransaction that gives the role keys of the owner's granted keys as targets
 * for a group room and none for other elements. It records deleted elements on the owner instead
 * of failing. While lock states are checked, it adds to the owner's found list the owner of each
 * proxy whose peer is one of the keys.
 */
package transaction2;

import app.access.ElementKey;

import app.entity.Element;

import errors.ElementDeletedException;
import errors.ElementException;

import app.keys.KeyGrant;

import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import clearance2.GroupRoom;

import security.clearance.ProxyRecord;

import java.util.ArrayList;
import java.util.Collection;

final class LookupErrorStep extends TargetFinder {
	final BatchLookupTransaction owner;
	LookupErrorStep(BatchLookupTransaction a1) {
		this.owner = a1;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public final Collection findTargets(Element target, boolean isLeft) {
		if (target instanceof GroupRoom) {
			GroupRoom g = (GroupRoom) target;
			ArrayList<ElementKey> roles = new ArrayList<ElementKey>();
			for(ElementKey k : owner.keys) {
				KeyGrant p = g.getAccessList().getEntry(k);
				// Keys without a grant are skipped, so the list may be shorter than keys or empty.
				if (p != null){
					roles.add(p.getRolePublicKey());
				}
			}
			return roles;
		}
		return null;
	}

	@Override
	public final void handleError(ElementException ce) throws ElementException {
		// Only deletion errors are absorbed: their cache keys go into the owner's collected list,
		// created on first use, and any other error is rethrown.
		if(ce instanceof ElementDeletedException) {
			if(owner.collected == null)
				owner.collected = new ArrayList<ElementKey>();
			owner.collected.add(ce.getCacheKey());
			return;
		}
		throw ce;
	}

	@Override
	public final LockState lockState(Element target) {
		if (target instanceof ProxyRecord) {
			ProxyRecord proxy = (ProxyRecord) target;
			for(ElementKey k : owner.keys) {
				// A proxy's owner is added once per matching key, so a key listed twice adds it
				// twice.
				if(proxy.getPeer().equals(k))
					owner.found.add(proxy.getOwner());
			}
		}
		return LockState.NONE;
	}
}
