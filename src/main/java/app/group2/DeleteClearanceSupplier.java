/*
 * Supplies the signer identity for a clearance deletion record: the owning command's root id, read
 * when asked.
 */
package app.group2;

import app.access.ElementKey;
import app.lock.request.SignatureSource;

final class DeleteClearanceSupplier implements SignatureSource {
	DeleteClearanceSupplier(ClearanceDeleteCommand owner) {
		this.owner = owner;
	}

	final ClearanceDeleteCommand owner;

	@Override
	public ElementKey getOwner() {
		return owner.getRootId();
	}
}
