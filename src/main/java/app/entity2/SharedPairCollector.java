package app.entity2;

import app.access.KeyPair;
import java.util.Set;
import sys.Sink;

/**
 * Adds each pair the folder is shared under to the given set.
 */
final class SharedPairCollector implements Sink<KeyPair> {

   final EncryptedFolder folder;
   private final Set<KeyPair> pairs;

   SharedPairCollector(EncryptedFolder folder, Set<KeyPair> pairs) {
      this.folder = folder;
      this.pairs = pairs;
   }

   @Override
   public final void accept(KeyPair pair) {
      pairs.add(pair);
   }
}
