package messaging.delivery;

import store.cache.CacheEntry;

/**
 * Called when a cache entry is set to a new state.
 */
public interface StateListener {

   /**
    * Invoked with the entry once it holds a value or a failure.
    *
    * @param   result   Entry with an element reply or failure information.
    */
   void onEntry(CacheEntry result);
}
