/*
 * Supplies the signer identity for a permission change record: the owning command's root id, read
 * when asked.
 */
package app.group2;

import app.access.ElementKey;
import app.lock.request.SignatureSource;

final class PermissionSupplier implements SignatureSource {
	PermissionSupplier(PermissionChangeCommand owner) {
		this.owner = owner;
	}

	final PermissionChangeCommand owner;

	@Override
	public ElementKey getOwner() {
		return owner.getRootId();
	}
}
