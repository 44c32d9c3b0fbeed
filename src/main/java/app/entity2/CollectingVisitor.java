/*
 * Adds each accepted object to the supplied set after casting it to KeyPair, so any other object
 * throws ClassCastException.
 */
package app.entity2;

import app.access.KeyPair;
import java.util.Set;
import sys.Sink;

final class CollectingVisitor implements Sink {

   final EncryptedFolder folder;
   private final Set set;

   CollectingVisitor(EncryptedFolder encryptedFolder, Set set) {
      folder = encryptedFolder;
      this.set = set;
   }

   @Override
   public final void accept(Object pair) {
      set.add((KeyPair) pair);
   }



}
