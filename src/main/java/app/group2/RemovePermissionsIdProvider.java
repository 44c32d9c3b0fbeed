/*
 * Supplies RemovePermissionsCommand's root id as the owner of the signature built in its
 * readFirst.
 */
package app.group2;

import app.access.ElementKey;
import app.lock.request.SignatureSource;

final class RemovePermissionsIdProvider implements SignatureSource {
  final RemovePermissionsCommand owner;

  RemovePermissionsIdProvider( RemovePermissionsCommand command ) {
    this.owner = command;
  }

  @Override
  public final ElementKey getOwner() {
    return owner.getRootId();
  }
}
