/*
 * Handles a group record for a FolderActivator: it adds the group's member keys to pending,
 * requests each through MemberRemoveCallback, then removes the group itself from pending and
 * checks for completion.
 */
package app.clearance;

import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import errors.ElementException;
import events2.ElementListener;
import app.access2.KeyedNode;

import java.util.List;

final class GroupRecordCallback implements ElementListener 
{
   final FolderActivator owner;
   private int lastVersion;

   GroupRecordCallback(FolderActivator activator) {
      this.owner = activator;
      this.lastVersion = -1;
   }

   @Override
   public final void elementUpdated(Element result) {
      elementArrived(result);
   }

   @Override
   public final void elementArrived(Element locator)
   {if (locator.getVersion() <= lastVersion)
      return;
    lastVersion = locator.getVersion();
    KeyedNode group = (KeyedNode) locator;
    List<ElementKey> keys = group.
        getSlots().childListByKeys((byte) 72);
    // Member keys are added before the group owner is removed, so pending cannot empty while
    // removals are still being requested.
    synchronized (owner) 
      {for (ElementKey k : keys) owner.pending.add(k);}
    for (ElementKey k : keys) 
      {group.getMetaProvider().requestMetaWithCallback(group,
        new KeyPair(group.getUser(), k), new MemberRemoveCallback(owner));}
    synchronized (owner)
     {owner.pending.remove(group.getOwner());
      owner.checkComplete();}}

   /**
    * A failed group record is dropped from pending through onFailure.
    */
   @Override
   public final void errorOccurred(ElementException e) 
    {owner.onFailure(e);}

//----------------------------------------------------------------------------
  }
