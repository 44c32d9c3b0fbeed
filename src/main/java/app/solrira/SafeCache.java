/*
 * Facade over a KeyValueStore that hides checked SolriraException. Each operation catches it, with
 * contains returning false and get returning null. logError drops WrapperException silently, turns
 * FileException into an unchecked RuntimeException, and logs every other case with an empty
 * message.
 */
package app.solrira;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.cache.api.EntryVisitor;
import app.cache.api.KeyValueStore;

public class SafeCache<K, V>
{   private static final Logger log = LoggerFactory.getLogger(SafeCache.class);

    private final KeyValueStore<K, V> delegate;

    public SafeCache(KeyValueStore<K, V> s) { delegate = s; }
    
    private static void logError(SolriraException e) 
    {   if (e instanceof WrapperException); 
        else if (e instanceof FileException) 
            throw new RuntimeException(e);
        else log.error("", e);
    }

    public boolean contains(K k) 
    {   try { return delegate.containsKey(k); }
        catch (SolriraException e)
        {   logError(e);
            return false;
        }
    }

    public V get(K k)
    {   try { return delegate.get(k); }
        catch (SolriraException e)
        {   logError(e);
            return null;
        }
    }

    public void put(K k, V v)
    {   try { delegate.put(k, v); }
        catch (SolriraException e)
        {   logError(e);
        }
    }

    public void remove(K k)
    {   try { delegate.remove(k); }
        catch (SolriraException e)
        {   logError(e);
        }
    }

    /**
     * Only SolriraException is caught, so InterruptedException from forEach reaches the caller.
     */
    public final void visit(EntryVisitor<K, V> v) throws InterruptedException
    {   try { delegate.forEach(v); }
        catch (SolriraException e) { logError(e); }
    }

    public void clear()
    {   delegate.clear();
    }

    public final void close()
    {   delegate.clear();
    }
}
