/*
 * Stage for FetchTransaction that names the element of the owner's key pair as the only target
 * when right is true, and none otherwise. It always picks the pair's owner, whatever keys are
 * passed, and requests no lock state.
 */
package transaction2;

import app.access.ElementKey;

import app.entity.Element;

import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import java.util.ArrayList;
import java.util.Collection;

final class KeyDependencyStep extends TargetFinder {
	final FetchTransaction owner;
	KeyDependencyStep(FetchTransaction acq) {
		owner = acq;
	}
	
	@Override
	public final Collection<ElementKey> findTargets(Element group, boolean right) {
		ArrayList<ElementKey> retList;
		if (right) {
			retList = new ArrayList<ElementKey>();
			retList.add(owner.target.getElement());
		} else {
			// The other side returns null, not an empty list.
			retList = null;
		}
		return retList;
	}

	/**
	 * Always picks the owner of the fetched key pair.
	 */
	@Override
	public final ElementKey pickTarget(ElementKey friendList, ElementKey profile) {
		return owner.target.getOwner();
	}

	@Override
	public final LockState lockState(Element target) {
		return LockState.NONE;
	}
}
