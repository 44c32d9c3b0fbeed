/*
 * Supplies ChangePermissionsCommand's root id as the owner of the signature built in its
 * readFirst.
 */
package app.group2;

import app.access.ElementKey;
import app.lock.request.SignatureSource;

final class ChangePermissionsIdProvider implements SignatureSource {
  final ChangePermissionsCommand owner;

  ChangePermissionsIdProvider( ChangePermissionsCommand command ) {
    this.owner = command;
  }

  @Override
  public final ElementKey getOwner() {
    return owner.getRootId();
  }
}
