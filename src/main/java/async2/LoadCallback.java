/*
 * Turns element-listener callbacks into a LoadFuture result: an arrival or an update stores the
 * element, and an error marks the future done with that exception, waking any caller blocked in
 * get().
 */
package async2;

import events2.ElementListener;
import errors.ElementException;
import app.entity.Element;

final class LoadCallback implements ElementListener {
  final AsyncLoader owner;

  @Override
  public final void elementArrived(Element oldProperties) {
    future.set(oldProperties);
  }

  @Override
  public final void errorOccurred(ElementException e) {
    // Uses the future's own lock, so get() sees done and error change together.
    synchronized (future.lock) {
      future.done = true;
      future.error = e;
      future.lock.notifyAll();
    }
  }

  @Override
  public final void elementUpdated(Element properties) {
    future.set(properties);
  }

  LoadCallback(final AsyncLoader owner, final LoadFuture impl) {
    this.owner = owner;
    this.future = impl;
  }

  private final LoadFuture future;
}
