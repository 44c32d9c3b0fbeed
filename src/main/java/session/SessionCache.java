/*
 * Holds the key-value table that maps account keys to quotas; the cache factory creates it as
 * table 7, with NodeSerializer for keys and QuotaSerializer for values.
 */
package session;

import app.access.ElementKey;

import app.cache.api.KeyValueStore;

import app.cache5.CacheFactory;

import app.solrira.FileException;
import app.solrira.UnexpectedException;
import app.solrira.WrapperException;

import cache.NodeSerializer;

import quota.Quota;

public final class SessionCache
{
  /**
   * Package-private so that Session2 can put quotas straight into it.
   */
  KeyValueStore<ElementKey, Quota> cache;

  
  public
  SessionCache( CacheFactory cacheFactory )
  {
    cache = cacheFactory.createTable(
       (byte) 7
      ,new NodeSerializer()
      ,new QuotaSerializer()
      );
  }
  
  
  public final Quota load( ElementKey account ) 
  throws WrapperException
  { 
    try
    {
      // On a miss, a new default quota for the account's type code is returned but not stored;
      // Quota.forType throws for unknown codes.
      Quota quota = cache.get( account );
      
      return( quota == null ? Quota.forType( account.getTypeCode() )
          : quota );
    }
    catch ( UnexpectedException ue )
    {
      throw new RuntimeException( ue );
    }
    catch ( FileException fe )
    {
      throw new RuntimeException( fe );
    }
  }
}
