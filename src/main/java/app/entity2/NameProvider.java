/*
 * Supplies, as owner, the element key given at construction, alongside the folder it was created
 * for.
 */
package app.entity2;

import app.access.ElementKey;
import app.lock.request.SignatureSource;

final class NameProvider implements SignatureSource {

   final EncryptedFolder folder;
   private final ElementKey key;

   NameProvider(EncryptedFolder encryptedFolder, ElementKey n) {
      folder = encryptedFolder;
      key = n;
   }

   @Override
   public final ElementKey getOwner() {
      return key;
   }

}
