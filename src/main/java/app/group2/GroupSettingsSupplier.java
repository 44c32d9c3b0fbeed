/*
 * Supplies the signer identity for a group creation record: the owner key of the command's
 * channel, so channel must be set.
 */
package app.group2;

import app.access.ElementKey;
import app.lock.request.SignatureSource;

final class GroupSettingsSupplier implements SignatureSource {
	GroupSettingsSupplier(GroupCreateCommand owner) {
		this.owner = owner;
	}

	final GroupCreateCommand owner;

	@Override
	public ElementKey getOwner() {
		return owner.channel.getOwner();
	}
}
