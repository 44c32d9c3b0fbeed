/*
 * Represents a failed element within a version chain: resolve() rethrows the stored deletion error
 * through asDeleted(), isolate() does nothing, and getTypeId() throws.
 */
package sync;

import errors.ElementDeletedException;

public final class FailedElement extends VersionedElement {
  public FailedElement(ElementDeletedException error) {
    this.error = error;
  }

  @Override
  public final short getTypeId() {
    throw new RuntimeException();
  }

  @Override
  public final void isolate() {
  }

  @Override
  public final VersionedElement resolve() throws ElementDeletedException {
    throw error.asDeleted();
  }

  public final ElementDeletedException getError() {
    return error;
  }

  ElementDeletedException error;
}
