/*
 * Supplies the signing identity for RemoveRoleMembersTransaction's record; getOwner returns that
 * transaction's root id when called.
 */
package app.group2;

import app.access.ElementKey;
import app.lock.request.SignatureSource;

final class RoleIdentityProvider implements SignatureSource {
    final RemoveRoleMembersTransaction owner;

    RoleIdentityProvider(RemoveRoleMembersTransaction owner) {
        this.owner = owner;
    }

    @Override
    public final ElementKey getOwner() {
        return owner.getRootId();
    }
}
