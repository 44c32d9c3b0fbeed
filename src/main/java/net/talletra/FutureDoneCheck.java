/*
 * Condition that holds once its ResultFuture is done; ResultFuture.awaitWithTimeout hands it to
 * Time.waitUntil as the stop test.
 */
package net.talletra;

import sys.Condition2;

final class FutureDoneCheck
  implements Condition2
{
  final ResultFuture future;

  FutureDoneCheck(ResultFuture paramResultFuture)
  {
    this.future = paramResultFuture;
  }

  @Override
  public final boolean test() {
    return this.future.isDone();
  }
}
