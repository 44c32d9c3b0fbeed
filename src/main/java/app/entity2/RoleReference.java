package app.entity2;

import app.access.ElementKey;

/**
 * Names the role a group member holds: the key of the role element it points at.
 */
public final class RoleReference {
	private final ElementKey target;

	public RoleReference(ElementKey target) {
		this.target = target;
	}

	public final ElementKey getTarget() {
		return target;
	}
}
