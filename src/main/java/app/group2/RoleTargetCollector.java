/*
 * Lock-stage visitor for SetRoleAdminCommand that picks the keys to lock around a member entry and
 * records the caller's own entry as adminMember.
 */
package app.group2;

import app.access.ElementKey;
import app.access2.KeyedChild;
import app.access2.KeyedNode;
import app.entity.Element;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

final class RoleTargetCollector extends TargetFinder {
  final SetRoleAdminCommand owner;

  RoleTargetCollector( SetRoleAdminCommand command ) {
    this.owner = command;
  }

  @Override
  public final Collection<ElementKey> findTargets( Element lockEntry,
                                                   boolean include ) {
    List< ElementKey > targets = null;
    // An included entry is cast to KeyedChild, and its node key is the only target.
    if( include ) {
      targets = Collections.singletonList( (( KeyedChild )lockEntry).getNodeKey() );
    }
    else if( lockEntry instanceof KeyedNode ) {
      // For a group node the targets are every child slot of key type 72 except owner.memberId;
      // children [A, B, memberId] give [A, B].
      targets = new ArrayList<>();
      targets.addAll( (( KeyedNode )lockEntry).getSlots().childListByKeys( new byte[]{ 72 } ) );
      targets.remove( owner.memberId );
    }
    return targets;
  }

  @Override
  public final LockState lockState( Element entry ) {
    LockState lockState;
    // Entries of this type are never locked. The one whose getMemberId equals the root id becomes
    // adminMember.
    if( entry.getOwner().getTypeCode() == 72 ) {
      KeyedChild keyedChild = ( KeyedChild )entry;
      ElementKey groupId = keyedChild.getMemberId();
      ElementKey id = owner.getRootId();
      if( id.equals( groupId  ) ) {
        owner.adminMember = keyedChild;
      }
      lockState = LockState.NONE;

    }
    else {
      lockState = super.lockState( entry );
    }
    return lockState;
  }
}
