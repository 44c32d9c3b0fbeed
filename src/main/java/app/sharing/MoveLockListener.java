/*
 * Lock-stage finder for MoveCopyTransaction. The first first-call returns the target element, and
 * the consumed flag ensures this happens only once. Non-first calls add the user key of a
 * password-protected encrypted folder. The source element gets LOCK and every other element gets
 * TARGET.
 */
package app.sharing;

import lombok.SneakyThrows;
import errors.ConnectionError;

import app.access.ElementKey;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

final class MoveLockListener extends TargetFinder
{
  final MoveCopyTransaction owner;
  boolean consumed = false;

  MoveLockListener(MoveCopyTransaction transaction)
  {
    owner = transaction;
  }

  @SneakyThrows(ConnectionError.class)
  @Override public final Collection<ElementKey> findTargets(Element entity, boolean first)
  {
    Set<ElementKey> results;
    if(first)
    {
      // consumed prevents repeated first calls from adding the target again.
      if(consumed)
        results = null;
      else
      {
        consumed = true;
        results = Collections.singleton(owner.target.getElement());
      }
    }
    else
    {
      results = ((entity instanceof EncryptedFolder) && ((EncryptedFolder) entity).getStorageStrict().hasPassword()) ? Collections.singleton(entity.getUser()) : null;
    }
    return results;
  }

  @Override public final LockState lockState(Element original)
  {
    return original.getElementKey().equals(owner.source.getElement()) ? LockState.LOCK : LockState.TARGET;
  }
}
