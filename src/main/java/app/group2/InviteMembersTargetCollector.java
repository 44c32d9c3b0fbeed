/*
 * Lock-stage visitor for InviteMembersCommand that, while entries are walked, writes selfMember
 * and aborted back into the command.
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
import java.util.List;

final class InviteMembersTargetCollector extends TargetFinder {
  final InviteMembersCommand owner;

  InviteMembersTargetCollector( InviteMembersCommand command ) {
    this.owner = command;
  }

  @Override
  public final Collection<ElementKey> findTargets( Element lockEntry,
    boolean include ) {
    List<ElementKey> result = null;
    // An included entry is cast to KeyedNode; its targets are groupId plus all of its child slots.
    if( include ) {
      KeyedNode group = ( KeyedNode )lockEntry;
      result = new ArrayList<>();
      result.add( owner.groupId );
      result.addAll( group.getSlots().childList() );
    }
    else if( lockEntry instanceof KeyedChild &&
      owner.groupId.equals( (( KeyedChild )lockEntry).getMemberId() ) ) {
      owner.aborted = true;
    }
    return result;
  }

  @Override
  public final LockState lockState( Element entry ) {
    LockState result;
    // Type 72 entries are never locked; the one whose member id equals the root id becomes
    // selfMember.
    if( entry.getOwner().getTypeCode() == 72 ) {
      KeyedChild keyedChild = ( KeyedChild )entry;
      ElementKey selfId = owner.getRootId();
      ElementKey adminId = keyedChild.getMemberId();
      if( selfId.equals( adminId  ) ) {
        owner.selfMember = keyedChild;
      }
      result = LockState.NONE;
    }
    else {
      // Owners for which isType11 holds are not locked either; everything else falls back to
      // super.
      result = entry.getOwner().isType11() ? LockState.NONE : super.lockState( entry );
    }
    return result;
  }
}
