package store.cache;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.meta.api.KeyResolver;
import app.network.HostResolver;

import errors.ElementKeyError;
import errors.BadMachineStampException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import storage2.FileCache;

/**
 * Creates element ids with the local stamp and a persisted counter.
 */
public class IdGenerator implements KeyResolver {

   private final static Logger log = LoggerFactory.getLogger(IdGenerator.class);

   private static IdGenerator instance;

   private int counter;
   private int highWater;
   private int stamp;

   private FileCache storage;

   public IdGenerator(HostResolver server) {
      // Only one instance is expected; the constructor registers itself as the static instance.
      assert instance == null;
      instance = this;

      this.stamp = server.state.getStampSource().getStamp();
      this.storage = server.cacheStore;

      // Slot 8 holds the last saved high water mark. Counting resumes at it, and every id handed
      // out was at most the saved mark, so ids are not reissued after a restart.
      byte[] prevId = storage.readData(8);
      if (prevId == null) {
         /** Nothing saved yet, start at zero.*/
         highWater = 0;

      } else {
         /** Else latest saved high water mark is used.*/
         highWater = Serializer.toInt(prevId);
      }
      counter = highWater;
   }


   /**
    * Updates the id provider to get past an invalid entry.
    *
    * @param exception The id of the failed insert.
    */
   public final synchronized void handleElementExists(ElementKeyError exception) {
      log.warn("ElementAlreadyExistingException: " + stamp + "\t" + counter + "\t" + highWater + "\t" + exception.getKey() + "\t" + exception.getDefaultKey(), exception);

      int next;
      if (exception.getKey() == null) {
         // Without a key, the default key's cluster value plus 1000 serves as the floor.
         next = exception.getDefaultKey().getClusterValue() + 1000;
      } else {
         next = exception.getKey().getClusterValue();
      }

      // Example: counter 50 and next 73 give counter 173 and high water 180, which is saved at
      // once.
      counter = Math.max(counter, next) + 100;
      highWater = (counter / 10) * 10 + 10;

      saveHighWater();
   }

   /**
    * Updates the id provider with a higher counter.
    *
    * @param   bad  Pair with the stamp as first and counter as second value.
    */
   public final synchronized void handleBadStamp(BadMachineStampException bad) {

      assert bad.getFirst() == stamp : bad.getFirst() + ", " + stamp;
      log.warn("BadMachineStampException: " + stamp + "\t" + counter + "\t" + highWater + "\t" + bad.getSecond() + "\t" + bad.getFirst(), bad);

      // Same rule as above. Example: counter 40 and reported 12 give counter 140 and high water
      // 150.
      counter = Math.max(counter, bad.getSecond()) + 100;
      highWater = (counter / 10) * 10 + 10;

      saveHighWater();
   }

   /**
    * Returns id containing the local stamp.
    *
    * @param  instance  Type byte of the id.
    */
   @Override
   public final ElementKey resolveKey(byte instance) {
      int value = nextCounter();

      return new ElementKey(value, stamp, instance);
   }


   private synchronized int nextCounter() {
      int result;

      counter++;
      // The mark grows in steps of 10 and is saved before the id is returned. Example: high water
      // 20, counter reaching 21 raises the mark to 30.
      if (counter > highWater) {
         highWater += 10;

         saveHighWater();
      }

      result = counter;

      return result;
   }

   private void saveHighWater() {
      storage.append(8, Serializer.toBytes(highWater));
   }
}
