/*
 * A delivery that accepts every key. On delivery it sets the symmetric key given at construction
 * as the element's password, and the element must be an EncryptedFolder or the cast fails.
 */
package app.entity2;

import app.access.ElementKey;
import app.entity.Element;
import app.security.SymmetricKey;
import errors.ConnectionError;
import messaging.delivery.Delivery;

final class PutBlockVisitor implements Delivery {

   final EncryptedFolder folder;
   private final SymmetricKey key;

   PutBlockVisitor(EncryptedFolder folder, SymmetricKey n) {
      this.folder = folder;
      key = n;
   }

   @Override
   public final boolean accepts(ElementKey key) {
      return true;
   }


   @Override
   public final void deliver(Element element) throws ConnectionError {
      ((EncryptedFolder) element).setPassword(key);
   }
}
