/*
 * Picks lock targets for PermissionChangeCommand from the element's type. Any element that is
 * neither a folder nor a clearance list yields null. Every element other than a group falls back
 * to the base lock state.
 */
package app.group2;

import app.access.ElementKey;
import app.access2.ClearanceList;
import app.access2.FolderElement;
import app.access2.GroupElement;
import app.entity.Element;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Targets a folder's crypto key and a clearance list's getFolder key. Groups are always targets.
 */
final class PermissionTargetFilter extends TargetFinder {
	PermissionTargetFilter(PermissionChangeCommand owner) {
		this.owner = owner;
	}

	final PermissionChangeCommand owner;

	@Override
	public Collection<ElementKey> findTargets(Element e, boolean includeAll) {
		List<ElementKey> keys = null;
		if (e instanceof FolderElement) {
			final FolderElement folder = (FolderElement) e;
			keys = new ArrayList<ElementKey>();
			// The folder case builds a mutable list, while a clearance list gets an immutable
			// single-item list.
			keys.add(folder.hasCryptoKey());
		} else if (e instanceof ClearanceList)
			keys = Collections.singletonList(((ClearanceList) e).getFolder());
		return keys;
	}

	@Override
	public LockState lockState(Element e) {
		if (e instanceof GroupElement)
			return LockState.TARGET;
		return super.lockState(e);
	}
}
