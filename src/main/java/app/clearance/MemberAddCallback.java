/*
 * Forwards each newer member record to FolderActivator.onMemberAdded, which hands it to the
 * ClearanceManager, and reports failures through onAddFailed.
 */
package app.clearance;

import app.entity.Element;
import errors.ElementException;
import events2.ElementListener;
import app.access2.ClearanceList;

final class MemberAddCallback implements ElementListener {

   final FolderActivator owner;
   private int lastVersion;

   MemberAddCallback(FolderActivator activator) {
      this.owner = activator;
      this.lastVersion = -1;
   }

   @Override
   public final void elementUpdated(Element element) {
      elementArrived(element);
   }

   @Override
   public final void elementArrived(Element locator) {
      // Repeats and older versions are ignored, so a member is handed over once per version.
      if (locator.getVersion() <= lastVersion)
         return;
      lastVersion = locator.getVersion();
      owner.onMemberAdded((ClearanceList) locator);
   }

   @Override
   public final void errorOccurred(ElementException e) {
      owner.onAddFailed(e);
   }
}
