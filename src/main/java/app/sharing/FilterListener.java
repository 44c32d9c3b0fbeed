/*
 * Lock-stage finder that adds no lock targets and only reports back to its FilterTransaction. It
 * records whether the folder's current content is one of the transaction's folders and, if so, the
 * folder's item child keys.
 */
package app.sharing;

import app.access.CodeSets;
import app.entity.Element;
import app.entity2.VersionedEntry;
import app.lock.rule.TargetFinder;

import java.util.Collection;

final class FilterListener extends TargetFinder
{ 
  final FilterTransaction transaction;

  FilterListener(FilterTransaction owner)
  {
    transaction = owner;
  }

  @SuppressWarnings("cast")
  @Override public final Collection findTargets(Element entity, boolean first)
  {
    VersionedEntry folder = (VersionedEntry) entity;
    transaction.matched = transaction.folders.contains(folder.getCurrentRef().getContent());
    // When there is no match, items is left as it was.
    if(transaction.matched)
      transaction.items = folder.getSlots().childListByKeys(CodeSets.ITEM);
    return null;
  }
}
