/*
 * Acts as the per-file locking stage for LinkTransaction, writing results back into the parent's
 * shared maps. Every folder or version it sees is recorded in parent.fileVersions, and a deleted
 * one is thrown as a conflict. A folder that already has children is rejected. Journal child count
 * is used for business groups, slots otherwise. For a read-only parent, a business-group folder is
 * also merged into copyTarget with its content key stored. Permanent errors and connection errors
 * are logged and ignored.
 */
package app.transaction3;

import lombok.SneakyThrows;

import app.conflict.ItemConflictException;
import app.conflict.ItemRejectedException;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.entity2.EncryptedFolder;
import app.entity2.VersionedEntry;
import app.lock.rule.LockState;
import app.policy.HighPrioritySelector;
import app.policy.ChildListMerger;
import app.access.ElementKey;
import errors.ConnectionError;
import errors.ElementException;
import app.journal.JournaledChildren;

import java.util.Collection;

final class LinkedFileTask extends HighPrioritySelector {

  final LinkTransaction parent;

  /**
   * @see LinkTransaction#fileTasks
   */
  LinkedFileTask(LinkTransaction parent, ElementKey file) {
    super(file, true);
    this.parent = parent;
  }

  @Override
  @SneakyThrows(ConnectionError.class)
  public final Collection<ElementKey> collectNodes(EncryptedFolder f, JournaledChildren rec)
   throws ItemRejectedException, ItemConflictException {
    recordLink(f);

    if (f.isBusinessGroup()) {
      if (rec.getChildCount() != 0) {
        throw new ItemRejectedException(f.getOwner());
      }

      if (!parent.writable) {
        // Read-only only: builds the record that readFirst later returns, and stores the key used
        // for this owner's name hash in applyTransition.
        parent.copyTarget = ChildListMerger.mergeResults(parent.copyTarget, f);
        parent.fileContentKeys.put(f.getOwner(), f.getStorageStrict());
      }
    } else if (f.getSlots().getAll()
     .size() > 0) {
      throw new ItemRejectedException(f.getOwner());
    }
    return super.collectNodes(f, rec);
  }

  @Override
  public final LockState lockState(Element e) {
    parent.setCallback(e);
    return super.lockState(e);
  }

  @Override
  public final void onEvent(VersionedEntry version) throws ItemConflictException {
    recordLink(version);
    super.onEvent(version);
  }

  @Override
  public final void handleError(ElementException ex) throws ElementException {
    // Only non-permanent errors other than ConnectionError reach the base handler.
    if (ex.isPermanent() || ex instanceof ConnectionError) {
      LinkTransaction.log.warn("Ignoring " + ex.getElement() + " due to " + ex);
    } else {
      super.handleError(ex);
    }
  }

  private void recordLink(BaseEntry f) throws ItemConflictException {
    if (f.isDeleted()) { throw new ItemConflictException(f.getOwner()); }

    parent.fileVersions.put(f.getOwner(), f.getFileName());
  }
}
