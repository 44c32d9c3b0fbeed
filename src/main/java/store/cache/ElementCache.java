package store.cache;

import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.meta.api.MetaProvider;
import app.meta.impl.MetaManager;
import app.queue.MetaExecutor;
import app.queue.Transaction;

import events2.ElementListener;
import events2.EventSink;

import errors.ElementAccessException;
import errors.ElementException;
import errors.ElementNoAccessException;

import app.fault.FacadeBaseException;

import collections.CacheMap;

import messaging.delivery.Delivery;
import messaging.delivery.FilteredCallback;

import sync.VersionedElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import lombok.SneakyThrows;

/**
 * Map of entries loaded on demand. Entries are removed once all owning transactions are released.
 */
public class ElementCache implements MetaProvider {

   private final MetaManager source;

   /**
    * Entries by key, guarded by synchronizing on the map.
    */
   private CacheMap<KeyPair, CacheEntry> entries;
   /**
    * Transactions allowed to create entries. It is only touched on the executor thread, so it is
    * not synchronized.
    */
   private HashSet<Transaction> owners;

   /**
    * Creates an empty cache on top of the given loader.
    */
   public ElementCache(MetaManager source) {
      this.entries = new CacheMap<KeyPair, CacheEntry>();
      this.owners = new HashSet<Transaction>();

      this.source = source;
   }

   /**
    * Returns the cached element with the given ID, or else the one of the loader.
    */
   @Override
   @SneakyThrows
   public final Element getMeta(KeyPair id) {
      // A stored load failure is thrown undeclared here instead of falling back to the loader.
      Element result = getCached(id);

      return result == null ? source.getLoadedMeta(id) : result;
   }

   /**
    * Returns the cached element, or else requests it from the loader.
    * Local calls use {@link #getOrFetch(KeyPair)}.
    *
    * @param   id     Usually owned id.
    * @param   filter   Optional receiver of element data.
    */
   @Override
   public final Element requestMeta(Delivery filter, KeyPair id) {
      Element result = getCached(id);

      return result == null ? source.requestMeta(filter, id) : result;
   }

   /**
    * Passes the cached element to the callback, or else requests it from the loader.
    * Local calls use {@link #getOrFetch(KeyPair)}.
    *
    * @param   id          Usually owned id.
    * @param   callback    Notified once element is available.
    * @param   filter      Optional receiver of element data.
    */
   @Override
   public final void requestMetaWithCallback(Delivery filter, KeyPair id, ElementListener callback) {
      // A cached element reaches the callback at once, on the calling thread. A cached failure
      // goes to the callback, and any other exception is rethrown.
      Element result;
      try {
         result = getCached(id);
         if (result == null) {
            source.requestMetaWithCallback(filter, id, callback);

         } else {
            callback.elementArrived(result);
         }

      } catch (Exception ce) {
         //getCached passes its failures on undeclared.
         if (!(ce instanceof ElementException)) {
            throw ce;
         }
         callback.errorOccurred((ElementException) ce);
      }
   }

   /**
    * Passes the cached element to the callback, or else lets the loader process the request.
    *
    * @param   id    Element to request.
    * @param   filter   Callback to notify.
    */
   @Override
   public final void processRequest(KeyPair id, FilteredCallback filter) {
      // Same handling as requestMetaWithCallback, but through the filter's once-only forwarding.
      Element result;
      try {
         result = getCached(id);
         if (result == null) {
            source.processRequest(id, filter);

         } else {
            filter.elementArrived(result);
         }

      } catch (Exception ce) {
         //getCached passes its failures on undeclared.
         if (!(ce instanceof ElementException)) {
            throw ce;
         }
         filter.errorOccurred((ElementException) ce);
      }
   }

   /**
    * Returns the cached element, or else loads it blocking.
    *
    * @param  id  Element id.
    *
    * @return  Element from the cache or the loader.
    */
   public final Element getOrFetch(KeyPair id) throws ElementException, InterruptedException {
      // Loads with no filter and blocking enabled.
      return requestMetaSync(null, id, true);
   }

   /**
    * Returns the cached element with the given id, or else requests it from the loader.
    *
    * @param  id         Usually owned id.
    * @param  blocking  Passed on to the loader.
    * @param  filter   Optional receiver of element data.
    *
    * @return  Element from the cache or the loader.
    */
   @Override
   public final Element requestMetaSync(Delivery filter, KeyPair id, boolean blocking)
         throws ElementException, InterruptedException {

      Element result = getCached(id);
      return (result == null) ? source.requestMetaSync(filter, id, blocking) : result;
   }

   /**
    * Returns the cached element with the given id without requesting it.
    * Failures, also checked ones, are thrown undeclared.
    *
    * @return  Element if entry was set, null otherwise.
    */
   private Element getCached(KeyPair key)  {
      try {
         // A null key, or a pair owned by the default key or root key, is refused with
         // ElementNoAccessException, thrown undeclared.
         if (key == null || key.getOwner().isDefaultKey() || key.getOwner().equals(ElementKey.ROOT_KEY)) {
            throw new ElementNoAccessException();
         }

         Element result;

         synchronized (entries) {
            CacheEntry entry = entries.get(key);
            // An entry that exists but holds neither value nor failure counts as a miss, so
            // callers go to the loader.
            if (entry == null || entry.isUnset()) {
               result = null;

            } else {
               //Rethrows a stored load failure.
               result = entry.getResult();
            }
         }

         return result;

      } catch (Throwable e) {
         // Every throwable, checked or not, leaves unchanged through rethrow.
         throw rethrow(e);
      }
   }

   /**
    * Returns the entry for the key, creating it for the owner if missing.
    */
   public final CacheEntry getOrCreateEntry(Transaction owner, KeyPair key)
         throws ElementAccessException {

      assert MetaExecutor.isExecutorThread();
      // Only transactions registered through addOwner may create or join entries.
      if (!owners.contains(owner)) {
         //Owner is not registered with this cache.
         throw new ElementAccessException(key);
      }

      CacheEntry entry;

      synchronized (entries) {
         entry = entries.get(key);

         if (entry == null) {
            // A new entry starts unset, with this owner as its only owner.
            entry = new CacheEntry(owner, key);
            CacheEntry previous = entries.put(key, entry);
            assert previous == null;

         } else {
            // CacheEntry ignores an owner it already has.
            entry.addOwner(owner);
         }
      }
      return entry;
   }

   /**
    * Registers the transaction as owner of the cache.
    */
   public final void addOwner(Transaction owner) {
      assert MetaExecutor.isExecutorThread();

      boolean added = owners.add(owner);
      // Registering the same transaction twice trips this assertion.
      assert added;
   }

   /**
    * Removes the transaction from the owners and from all entries. Entries without owners are
    * discarded, the others take the matching updates.
    *
    * @param  sink   Listener notified for discarded entries if a cause is given.
    * @param  owner  Transaction to remove.
    * @param  cause  Optional transaction failure.
    */
   public final void releaseOwner(EventSink sink, Transaction owner, FacadeBaseException cause, Set<ElementKey> retry, VersionedElement[] updates) {
      assert MetaExecutor.isExecutorThread();

      owners.remove(owner);
      ArrayList<CacheEntry> entries;

      synchronized (this.entries) {
         // Entries are iterated from a copy, because removals below change the map. The lock is
         // held only for each short map operation.
         entries = new ArrayList<CacheEntry>(this.entries.values());
      }

      for (CacheEntry entry : entries) {
         if (entry.removeOwner(owner, cause, retry)) {
            //Entry has no owners left.
            synchronized (this.entries) {
               this.entries.remove(entry.getKey());
            }

            // Listeners hear of discarded entries only when the release carries a failure cause.
            if (cause != null) {
               sink.publishById(entry.getKey(), ElementEvent.GENERAL);
            }

         } else if (updates != null) {
            for (VersionedElement update : updates) {
               if (update.getOwner().equals(entry.getKey().getElement())) {
                  entry.replaceValue(update);
                  break;
               }
            }
         }
      }
   }

   public final void evictIfComplete(Transaction owner, CacheEntry entry) {
      // Same discard rule as releaseOwner, but with no cause, no retry set and no event.
      if (entry.removeOwner(owner, null, null)) {
         //Entry has no owners left.
         synchronized (this.entries) {
            this.entries.remove(entry.getKey());
         }
      }
   }

   /**
    * Returns entry even though value may not be set.
    *
    * @param key key of element.
    * @return Existing entry or null.
    */
   final public CacheEntry peekEntry(KeyPair key) {
      synchronized (entries) {
         return entries.get(key);
      }
   }

   /**
    * Returns the loader.
    *
    * @return  Loader for this cache.
    */
   public final MetaManager getLoader() {
      return source;
   }

   /**
    * Declared to return an exception so callers can write throw rethrow(...). The unchecked cast
    * lets checked exceptions pass undeclared.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
