/*
 * Lock stage for SetAttachmentsTransaction. When it visits an entry, it stores that entry's
 * children under the attachment type codes into the transaction's keys list, which
 * getDependencyKeys later turns into an array. It locks every element it is asked about.
 */
package app.sharing;

import app.entity.Element;
import app.entity2.BaseEntry;
import app.access.CodeSets;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementNeverExistedException;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import java.util.Collection;

final class AttachmentLockHandler extends TargetFinder {
  final SetAttachmentsTransaction transaction;

  AttachmentLockHandler(SetAttachmentsTransaction transaction) {
    this.transaction = transaction;
  }

  /**
   * Returns null, so this stage names no further targets. Its work is the side effect on
   * transaction.keys, which replaces any earlier list.
   */
  public final Collection findTargets(Element element, boolean targetType) {
    BaseEntry entry = (BaseEntry)element;
    transaction.keys = entry.getSlots().childListByKeys(CodeSets.attachmentTypes);

    return null;
  }

  /**
   * Deleted and never-existed targets are ignored, and every other ElementException is rethrown.
   */
  public final void handleError(ElementException error) throws ElementException {
    if (!((error instanceof ElementDeletedException)) && (!(error instanceof ElementNeverExistedException)))
      throw error;
  }

  public final LockState lockState(Element element) {
    return LockState.LOCK;
  }
}
