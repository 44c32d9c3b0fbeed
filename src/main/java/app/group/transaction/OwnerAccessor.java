package app.group.transaction;

import app.access.ElementKey;
import app.lock.request.SignatureSource;

final class OwnerAccessor implements SignatureSource {

    final GroupTransaction2 owner;

    OwnerAccessor(GroupTransaction2 owner) {
        this.owner = owner;
    }

    @Override
    public final ElementKey getOwner() {
        return this.owner.groupKey;
    }
}
