/*
 * Supplies the signer identity for a CreateGroupCommand record: that command's root id, read when
 * asked.
 */
package app.group2;

import app.access.ElementKey;
import app.lock.request.SignatureSource;

final class OwnerPrincipalSupplier implements SignatureSource {
	final CreateGroupCommand owner;

	OwnerPrincipalSupplier(CreateGroupCommand owner) {
		this.owner = owner;
	}

	@Override
	public ElementKey getOwner() {
		return owner.getRootId();
	}
}
