/*
 * Supplies InviteMembersCommand's root id as the owner of the signature its readFirst builds.
 */
package app.group2;

import app.access.ElementKey;
import app.lock.request.SignatureSource;

final class InviteMembersIdProvider implements SignatureSource {
  final InviteMembersCommand owner;

  InviteMembersIdProvider( InviteMembersCommand command ) {
    this.owner = command;
  }

  @Override
  public final ElementKey getOwner() {
    return owner.getRootId();
  }
}
