/*
 * Keeps one Session2 per account key and works on the sessions under the manager's lock.
 * openSession creates a session on first use and returns the existing one afterwards. retryFor
 * calls scheduleRetry on the account's own session and, for isTypeC accounts, on every isType11
 * session. applyMetadata adds the sizes from Metadata to the quota of each open session it names.
 */
package session;

import app.access.ElementKey;

import app.entity.NotifyingSession;

import app.lock.request.Signature2;

import app.solrira.WrapperException;

import blobs.Metadata;

import java.util.HashMap;

import net.zalvilix.RequestHandler;

import pool.TaskExecutor;

import stream.transfer.ByteArrayDigestSource;

public final class SessionManager  
{
  private final SessionCache                      cache;
  /**
   * One NotifyingSession shared by every session as its QuotaListener.
   */
  private final NotifyingSession  store;
  /**
   * This RequestHandler becomes each session's dispatcher, and accountRegistry becomes its
   * TaskExecutor scheduler.
   */
  private final RequestHandler       scheduler;
  private final TaskExecutor        accountRegistry;
  private final HashMap<ElementKey, Session2>  sessions;


  public SessionManager( 
    TaskExecutor       accountRegistry    
   ,SessionCache       sessionCache
   ,RequestHandler     scheduler
  )
  {
    cache            = sessionCache;
    store            = new NotifyingSession();
    this.scheduler     = scheduler;
    this.accountRegistry  = accountRegistry;
    sessions         = new HashMap<ElementKey,Session2>();
  }
  
  
  public final NotifyingSession getStore() 
  {
    return store;
  }
  
  
  public final synchronized SessionView openSession( 
    ElementKey   account 
   ,ByteArrayDigestSource        digest
   ,Signature2                   creds
   ) 
  throws WrapperException
  {
    // digest and creds are used only when creating a session; later calls for the same account
    // keep the first session's settings and credentials.
    Session2 session = sessions.get( account );
    
    if ( session == null )
    {
      session = new Session2( 
         accountRegistry 
        ,cache
        ,store
        ,scheduler
        ,digest
        ,creds            
        );
    
      sessions.put( account, session );
    }
    
    return session;
  }
  
  
  public final synchronized void retryFor( 
    ElementKey account
   ) 
  {
    Session2 session = sessions.get( account );

    if ( session != null )
    {
      session.scheduleRetry();
    }

    // For a group account (a type Quota.forType gives a GroupQuota), this also retries every
    // open session of a user account, whichever group that user is in.
    if ( account.isTypeC() )
    {
      for ( Session2 s : sessions.values() )
      {
        if ( s.getAccountId().isType11() )
          s.scheduleRetry();
      }
    }
  }
  
 
  public final synchronized void applyMetadata( 
    Metadata ... datas )
  {
    for ( Metadata data : datas )
    {
      if ( data != null )
      {
        for ( ElementKey element : data.getEntries() )
        {
          // Entries without an open session are ignored.
          SessionView session = sessions.get( element );
 
          if ( session != null )
          {
            long size = data.sizeOf( element );
            
            // A zero size is skipped; a negative size lowers usage, clamped at 0 by adjustUsage.
            if ( size != 0 )
              session.getQuota().adjustUsage( size, data.getType() );
          }
        }
      }
    }
  }
  
  @Override
  public final synchronized String toString()
  {
    return sessions.values().toString();
  }
}
