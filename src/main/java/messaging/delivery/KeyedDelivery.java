package messaging.delivery;

import app.access.ElementKey;
import app.access.KeyedEntry;
import app.entity.Element;
import app.security.SymmetricKey;
import lombok.SneakyThrows;
import errors.ConnectionError;

/**
 * Delivers the content for the given key.
 */
public final class KeyedDelivery implements Delivery {

   private KeyedEntry key;

   /**
    * Creates delivery for the given key and decryption secret.
    */
   public KeyedDelivery(SymmetricKey secret, ElementKey keyId) {
      key = new KeyedEntry(keyId, secret);
   }

   /**
    * Creates delivery for the given keyed entry.
    */
   public KeyedDelivery(KeyedEntry key) {
      this.key = key;
   }

   @Override
   public final boolean accepts(ElementKey keyId) {
      // Only the exact key of the stored entry is accepted.
      return key.getKey().equals(keyId);
   }

   @Override
   @SneakyThrows(ConnectionError.class)
   public final void deliver(Element element) {
      // Decrypts the given element in place with the stored secret; no new element is returned.
      element.decryptWithKey(key.getData());
   }
}
