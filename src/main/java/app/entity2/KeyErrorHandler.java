/*
 * Accepts child-visit errors that report the element as deleted or never existing, and rethrows
 * every other ElementException unchanged.
 */
package app.entity2;

import app.access.ElementKey;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementNeverExistedException;
import tree.ChildVisitor;

final class KeyErrorHandler implements ChildVisitor {

   final VersionedEntry entry;

   KeyErrorHandler(VersionedEntry vE) {
      entry = vE;
   }

   @Override
   public final void visit(ElementKey key, ElementException e) {
      if (!(e instanceof ElementDeletedException) && !(e instanceof ElementNeverExistedException)) {
         throw rethrow(e);
      } else if(!VersionedEntry.assertionsDisabled && !key.equals(e.getCacheKey())){
         throw new AssertionError(key + ", " + e + ", " + e.getCacheKey());
      }
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

}
