/*
 * Forwards each newer member record from a group to FolderActivator.onMemberRemoved, which applies
 * the removal and drops its key from pending; failures go to onRemoveFailed.
 */
package app.clearance;

import app.entity.Element;
import errors.ElementException;
import events2.ElementListener;
import app.access2.KeyedChild;

final class MemberRemoveCallback implements ElementListener {

  final FolderActivator owner;
  private int lastVersion;

MemberRemoveCallback(final FolderActivator activator) {
     this.owner = activator;
     this.lastVersion = -1;}

  @Override
  public final void elementUpdated(final Element record) 
   {elementArrived(record);}

  @Override
  public final void elementArrived(Element result) 
  {if (result.getVersion() <= lastVersion) return;
   lastVersion = result.getVersion();
   owner.onMemberRemoved((KeyedChild) result);}

  @Override
  public final void errorOccurred(ElementException e)
    {owner.onRemoveFailed(e);}

//---------------------------------------------------------------------
  }
