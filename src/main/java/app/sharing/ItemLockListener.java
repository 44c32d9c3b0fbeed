/*
 * Lock-stage finder for ListRemovalTransaction that selects which keys to remove. The first call
 * returns the bucket's item children plus the identity key of its tag link. Later calls and
 * element errors add keys to the owner's items list. pickTarget swaps the tag's identity key for
 * the link's own key.
 */
package app.sharing;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.Link;
import app.collections.ChainedCollection;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementNeverExistedException;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import java.util.Collection;

final class ItemLockListener extends TargetFinder
{
  private Link lockedItem;
  final ListRemovalTransaction owner;

  ItemLockListener(ListRemovalTransaction transaction)
  {
    owner = transaction;
  }

  @SuppressWarnings("cast")
  @Override public final Collection<ElementKey> findTargets(Element entity, boolean first)
  {
    ChainedCollection<ElementKey> results = null;
    if(first)
    {
      BaseEntry folder = (BaseEntry) entity;
      results = new ChainedCollection();
      results.addAll(folder.getSlots().childListByKeys(CodeSets.ITEM));
      lockedItem = folder.getTag();
      if(lockedItem != null)
        results.add(lockedItem.getIdentityKey());
    }
    else if(lockedItem != null && ((entity.getElementKey().equals(lockedItem.getIdentityKey())) && !((BaseEntry)entity).isTagged()))
    {
      // The tag's element is queued for removal when it is reached but no longer reports itself as
      // tagged.
      owner.items.add(lockedItem.getIdentityKey());
    }
    return results;
  }

  @Override public final ElementKey pickTarget(ElementKey original, ElementKey candidateKey)
  {
    if(lockedItem != null && lockedItem.getIdentityKey().equals(candidateKey))
      return lockedItem.getKey(); // redirect
    return original;
  }

  @Override public final void handleError(ElementException e)
      throws ElementException
  {
    assert e.getCacheKey().matchesType(CodeSets.ITEM) || lockedItem != null;
    // Deleted and never-existing elements become removal keys instead of failing the lock; any
    // other error is rethrown.
    if (e instanceof ElementDeletedException) {
      owner.items.add(e.getCacheKey());
    } else if (e instanceof ElementNeverExistedException) {
      owner.items.add(e.getCacheKey());
    } else {
      throw e;
    }
  }

  @Override public final LockState lockState(Element original)
  {
    return LockState.NONE;
  }
}
