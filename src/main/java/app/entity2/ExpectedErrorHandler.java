/*
 * Lets a child-visit error pass silently only when it is an ElementDeletedException for the very
 * key being visited. Any other error, including a deletion reported for a different key, is
 * rethrown unchanged.
 */
package app.entity2;

import app.access.ElementKey;
import errors.ElementDeletedException;
import errors.ElementException;
import tree.ChildVisitor;

final class ExpectedErrorHandler implements ChildVisitor {

   final EncryptedFolder folder;

   ExpectedErrorHandler(EncryptedFolder encryptedFolder) {
      folder = encryptedFolder;
   }

   @Override
   public final void visit(ElementKey key, ElementException e) {
      if(!(e.getCacheKey().equals(key) && (e instanceof ElementDeletedException))){
         throw rethrow(e);
      }
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

}
