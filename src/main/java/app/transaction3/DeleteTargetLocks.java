/*
 * Collects lock keys and target-entry state for a DeleteTransaction while the locking stages visit
 * entries. findTargets branches on the entry. For the source file's entry, a deleted source adds
 * its link keys to locks, while a live source returns those keys as further targets. For the
 * target file's entry, it copies content records and payload into the transaction and keeps the
 * timestamp, chunks and linked file keys. Blob entries are then sorted into targetLinks or
 * otherLinks. Order matters: linkedFiles stays null until the target entry is seen, so any blob
 * visited before then lands in otherLinks.
 */
package app.transaction3;

import app.access.CodeSets;
import app.access.ElementKey;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.entity2.VersionedEntry;
import filefilter.BlobElement;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import app.upload3.ContentRecord;
import ranges.RangeData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Collects the entries locked by a {@link DeleteTransaction} and the links found on them.
 */
final class DeleteTargetLocks extends TargetFinder {

  /**
   * Back-reference written by findTargets: newKey, oldKey and options are filled here when the
   * target file's entry is visited.
   */
  DeleteTransaction transaction;

  private ElementKey targetFile, sourceFile;

  private List<ElementKey> locks;

  /**
   * Links whose owners are listed on the target file.
   */
  private List<BlobElement> targetLinks;
  private List<BlobElement> otherLinks;

  private List<ElementKey> linkedFiles;
  long lastModified;
  RangeData[] chunks;

  @Override
  public final Collection<ElementKey> findTargets(Element entry, boolean isTarget) {
    // Deleted source: its link keys become locks and only the target file is visited next. Live
    // source: the link keys plus the target file are returned to visit, and locks is left
    // unchanged.
    if (entry.getOwner()
     .equals(sourceFile)) {
      if (((VersionedEntry) entry).isDeleted()) {
        locks.addAll(((BaseEntry) entry).getSlots()
         .getOfType(CodeSets.LINKS));

        return Collections.singleton(targetFile);
      } else {
        ArrayList<ElementKey> collectDuring = new ArrayList<>(((BaseEntry) entry).getSlots()
         .getOfType(CodeSets.LINKS));
        collectDuring.add(targetFile);
        return collectDuring;
      }

    } else if (entry.getOwner()
     .equals(targetFile)) {
      VersionedEntry target = (VersionedEntry) entry;

      // Both records are built with the false flag: newKey from the target's current ref, oldKey
      // from its pending ref.
      transaction.newKey = ContentRecord.createFor(target.getCurrentRef(), false);
      assert transaction.newKey != null;
      lastModified = target.getTimestamp();
      chunks = target.copyChunks();

      transaction.oldKey = ContentRecord.createFor(target.getPendingRef(), false);

      transaction.options = target.getPayload();

      linkedFiles = target.getSlots()
       .getOfType(CodeSets.LINKS);
      // A target with no linked files empties any locks already gathered from a deleted source, so
      // getLocks then returns an empty array.
      if (linkedFiles.isEmpty()) {
        locks.clear();
      }
      return linkedFiles;

    } else if (entry instanceof BlobElement) {
      // A blob is a target link only if its owner is one of the target's linked files; before the
      // target is visited, every blob goes to otherLinks.
      if (linkedFiles != null && linkedFiles.contains(entry.getOwner())) {
        targetLinks.add((BlobElement) entry);
      } else {
        otherLinks.add((BlobElement) entry);
      }
    }
    // Blobs and any other entries yield no further targets.
    return null;
  }

  @Override
  public final LockState lockState(Element entry) {
    // Only entries owned by the target file get TARGET; every other entry, including the source,
    // is a plain LOCK.
    return entry.getOwner()
     .equals(targetFile) ? LockState.TARGET : LockState.LOCK;
  }

  public final ElementKey[] getLocks() {
    return locks.toArray(new ElementKey[locks.size()]);
  }

  public final boolean hasTargetLinks() {
    return targetLinks.size() > 0;
  }

  public final ElementKey getTargetFile() {
    return targetFile;
  }

  /**
   * Clones each target link onto the given file, keeping the link's data and its owner's type
   * code; with no target links the result is empty.
   */
  public final List<BlobElement> createTargetLinks(BaseEntry file) {
    List<BlobElement> fromList = this.targetLinks;
    ArrayList<BlobElement> links = new ArrayList<>();
    for (BlobElement l : fromList) {
      links.add(new BlobElement(file, l.getData(), l.getOwner().getTypeCode()));
    }
    return links;
  }
}
