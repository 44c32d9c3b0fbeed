/*
 * Holds once the folder's loading flag is clear; loadChildren waits on it after requesting
 * children.
 */
package app.io;

import sys.Condition2;

final class ChildrenLoadedCondition
implements Condition2
{
  final RoofFolder folder;

  ChildrenLoadedCondition(RoofFolder folder)
  {
    super();
    this.folder = folder;
    }

  @Override
  public final boolean test()
  {
    return ! folder.loading.get();
  }
}
