/*
 * Lock-stage visitor for RemovePermissionsCommand: findTargets chooses extra keys for each entry
 * and writes folderMember and ownerId into the command, and lockState makes every GroupElement a
 * TARGET.
 */
package app.group2;

import app.access.ElementKey;
import app.access2.FolderElement;
import app.access2.GroupElement;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import sharing.ClearanceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

final class RemovePermissionsTargetCollector extends TargetFinder {
  final RemovePermissionsCommand owner;

  RemovePermissionsTargetCollector( RemovePermissionsCommand command ) {
    this.owner = command;
  }

  @Override
  public final Collection<ElementKey> findTargets( Element entry,
    boolean grouped ) {
    List< ElementKey > targets = null;

    // A grouped folder sets folderMember from its owner's clearance list and adds its node key and
    // user; grouped entries of other kinds add nothing.
    if( grouped ) {
      if( entry instanceof EncryptedFolder ) {
        targets = new ArrayList<>();
        ClearanceManager clearanceManager = owner.getSession().getClearanceManager();
        ElementKey folderId = entry.getOwner();
        owner.folderMember = clearanceManager.getFolder( folderId );
        targets.add( entry.getNodeKey() );
        targets.add( entry.getUser() );
      }
    }
    else if( entry instanceof FolderElement ) {
      targets = Collections.singletonList( (( FolderElement )entry).
        hasCryptoKey() );
    }
    else if( entry instanceof EncryptedFolder ) {
      // Non-owned folders add their node key; an owned folder adds none.
      if( !(( EncryptedFolder )entry).isOwnedFolder() ) {
        targets =  Collections.singletonList( entry.getNodeKey() );
      }
    }
    else if( entry instanceof GroupElement ) {
      // The group element gives no target, only ownerId.
      owner.ownerId = entry.getOwner();
    }
    return targets;
  }

  @Override
  public final LockState lockState( Element entry ) {
    return entry instanceof GroupElement ?
      LockState.TARGET : super.lockState( entry );
  }
}
