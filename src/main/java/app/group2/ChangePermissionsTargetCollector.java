/*
 * Lock-stage visitor for ChangePermissionsCommand that reports extra keys to lock for each entry
 * and, as a side effect, writes folderId and ownerId into the command. lockState makes every
 * folder other than the target and the transaction itself a LOCK entry.
 */
package app.group2;

import app.access.ElementKey;
import app.access2.FolderElement;
import app.access2.GroupElement;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class ChangePermissionsTargetCollector extends TargetFinder {
  final ChangePermissionsCommand owner;

  ChangePermissionsTargetCollector( ChangePermissionsCommand command ) {
    this.owner = command;
  }

  @Override
  public final Collection<ElementKey> findTargets( Element entry,
    boolean directMatch ) {
    List< ElementKey > targets = null;
    // The directly matched target brings in its node key and its user.
    if( directMatch && entry.getKey().equals( owner.targetId ) ) {
      targets = new ArrayList<>();
      targets.add( entry.getNodeKey() );
      targets.add( entry.getUser() );
    }
    else if( entry instanceof EncryptedFolder ) {
      targets = new ArrayList<>();
      // Folder entries add their crypto key; once folderId is set, that is all they add.
      if( entry instanceof FolderElement ) {
        targets.add( (( FolderElement )entry).hasCryptoKey() );
      }
      // The first owned folder fixes folderId and adds no node key; until that happens each
      // non-owned folder adds its node key.
      if( owner.folderId == null && (( EncryptedFolder )entry).isOwnedFolder() ) {
        owner.folderId = entry.getOwner();
      }
      else if( owner.folderId == null ) {
        targets.add( entry.getNodeKey() );
      }
    }
    else if( entry instanceof GroupElement ) {
      // The group element yields no targets, only ownerId.
      owner.ownerId = entry.getOwner();
    }
    return targets;
  }

  @Override
  public final LockState lockState( Element entry ) {
    boolean isTarget = entry.getKey().equals( owner.targetId );
    boolean isTransaction = entry.getKey().equals( owner.getKey() );
    if( !isTarget && !isTransaction && entry instanceof EncryptedFolder ) {
      return LockState.LOCK;
    }
    // Entries whose owner has type code 76 become TARGET; the rest fall back to super.
    return entry.getOwner().getTypeCode() == 76 ?
      LockState.TARGET : super.lockState( entry );
  }
}
