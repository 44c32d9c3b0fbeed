/*
 * Element listener bound to one job: when an element arrives, it asks the folder manager to put
 * the element's tail under that job. It skips the element if it is deleted, if the job is done or
 * if it is a group room. Updates and errors are ignored.
 */
package listeners;

import clearance2.GroupRoom;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.entity2.FileNode;
import events2.ElementListener;
import errors.ElementException;
import jobs.Job;

final class ItemListener implements ElementListener {

  final FolderManager folderManager;
  private final Job job;

  ItemListener(FolderManager folderManager, Job job) {
    this.folderManager = folderManager;
    this.job = job;
  }

  public final void elementUpdated(Element element) {
  }

  public final void elementArrived(Element element) {
    // Every arriving element must be a BaseEntry, or this cast throws.
    BaseEntry element2 = (BaseEntry) element;
    if ((!element2.isDeleted()) && (!this.job.getStatus().isDone())
        && (!(element2 instanceof GroupRoom))) {
      // File nodes pass only when shouldNotify agrees; every other entry type is put straight
      // away.
      if (!(element instanceof FileNode))
        FolderManager.putInternal(this.folderManager,
            element.findTail(), this.job);
      else if (FolderManager.shouldNotify(this.folderManager,
          (FileNode) element, this.job))
        FolderManager.putInternal(this.folderManager,
            element.findTail(), this.job);
    }
  }

  public final void errorOccurred(
      ElementException paramElementException) {
  }
}
