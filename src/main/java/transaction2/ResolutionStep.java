package transaction2;

import app.access.ElementKey;

import app.entity.Element;

import app.keys.KeyGrant;

import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import clearance2.GroupRoom;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stage for BatchUpdateTransaction: targets the grants' role keys and decides whether a successor
 * exists.
 */
final class ResolutionStep extends TargetFinder {
	ElementKey successor;
	BatchUpdateTransaction owner;
	
	@Override
	public final Collection<ElementKey> findTargets(Element t, boolean r) {
		/* Collect the role key of the grant of each of the owner's keys. */
		if (r) {
			GroupRoom g = (GroupRoom) t;
			// Each key is expected to have a grant here.
			ArrayList<ElementKey> list = new ArrayList<ElementKey>(owner.keys.size());
			for(ElementKey k : owner.keys) {
				KeyGrant p = g.getAccessList().getEntry(k);
				list.add(p.getRoleKey().getKey());
			}
			// Reversing, or version 0, never has a successor.
			if (owner.reverse || owner.version == 0) {
				successor = null; return list;
			}
			/* The successor is the key with `owner.version' assigned. */
			successor = g.getAccessList().getGrant(owner.version).getKey();
			/* A grant holding this version outside the owner's keys cancels the successor. */
			for(KeyGrant p : g.getAccessList().getEntries()) {
				if (p.hasIndex(owner.version) &&
						false == owner.keys.contains(p.getPublicKey())) {
					successor = null;
					break;
				}
			}
			return list;
		}
		return null;
	}

	@Override
	public final LockState lockState(Element target) {
		// Every target is locked.
		return LockState.TARGET;
	}
}
