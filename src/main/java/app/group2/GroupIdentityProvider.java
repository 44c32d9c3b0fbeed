/*
 * Supplies the signing identity for RemoveGroupMembersTransaction's record: getOwner returns that
 * transaction's root id when called.
 */
package app.group2;

import app.access.ElementKey;
import app.lock.request.SignatureSource;

final class GroupIdentityProvider implements SignatureSource {
    final RemoveGroupMembersTransaction owner;

    GroupIdentityProvider(RemoveGroupMembersTransaction owner) {
        this.owner = owner;
    }

    @Override
    public final ElementKey getOwner() {
        return owner.getRootId();
    }
}
