/*
 * Supplies the root id of the EditRoleElementTransaction it holds as the owner of a signature.
 */
package app.group2;

import app.access.ElementKey;
import app.lock.request.SignatureSource;

final class OwnerIdProvider implements SignatureSource {
  final EditRoleElementTransaction owner;

  OwnerIdProvider( EditRoleElementTransaction transaction ) {
    this.owner = transaction;
  }

  @Override
  public final ElementKey getOwner() {
    return owner.getRootId();
  }
}
