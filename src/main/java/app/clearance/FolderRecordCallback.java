/*
 * Receives the folder record for a FolderActivator, stores it and starts the group requests; an
 * error instead ends the first phase without a folder.
 */
package app.clearance;

import app.access.ElementKey;
import app.entity.Element;
import errors.ElementException;
import events2.ElementListener;
import app.access2.GroupElement;

import java.util.List;

final class FolderRecordCallback implements ElementListener 
{
   final FolderActivator owner;

   FolderRecordCallback(FolderActivator activator) 
   {this.owner = activator;}

   @Override
   public final void elementUpdated(Element locator) 
   {elementArrived(locator);}

   @Override
   public final void elementArrived(Element locator)
    {owner.folder = (GroupElement) locator;
     owner.dirty = false;
     // Keys of both group kinds go to requestGroups, which also drops ROOT_KEY from pending.
     List<ElementKey> keys = ((GroupElement) locator).getSlots()
     .childListByKeys((byte) 71, (byte) 70);
     owner.requestGroups(owner.current.getMetaProvider(),keys,(GroupElement)
     locator);}

   @Override
   public final void errorOccurred(ElementException e) 
   {synchronized(owner) {owner.unresolved.remove(ElementKey.ROOT_KEY);
    owner.pending.remove(ElementKey.ROOT_KEY);
    owner.checkComplete();}}}
