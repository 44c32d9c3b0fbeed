/*
 * Per-account session that holds the latest Quota and periodically hands itself and its
 * credentials to a RequestHandler, re-running on a TaskExecutor with a backoff. The constructor
 * loads the cached quota and submits the first run, and each run may queue the next one after
 * backoffMillis. elementUpdated, onConnectionError and onProtocolError are its EventListener
 * callbacks. A received quota is cached and announced to listeners, doubling the backoff up to 20
 * minutes. scheduleRetry shortens the backoff to 30 seconds and runs again after 2 seconds.
 * Methods that change state synchronize on the session.
 */
package session;

import app.access.ElementKey;

import app.lock.request.Signature2;

import app.solrira.AbortException;
import app.solrira.FileException;
import app.solrira.UnexpectedException;
import app.solrira.WrapperException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.zalvilix.EventListener;
import net.zalvilix.RequestHandler;

import pool.DelayedTask;
import pool.TaskExecutor;

import quota.Quota;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import stream.transfer.ByteArrayDigestSource;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session2 
implements EventListener, SessionView, Runnable
{
  private static final Logger LOG = LoggerFactory.getLogger( Session2.class );

  private final SessionCache                  sessionCache; 
  private final TaskExecutor                        scheduler;
  private final RequestHandler                   dispatcher;
  private final ByteArrayDigestSource                settings;
  
  private       Signature2                   credentials;
  private       Quota                        quota;
  private final ElementKey                   accountId;
  private final Collection<QuotaListener>            listeners;
  
  /**
   * Delay in milliseconds before the next run: 5 minutes at start, doubled on each update or
   * protocol error up to 20 minutes, and reset to 30 seconds by scheduleRetry.
   */
  private       long                         backoffMillis;
  private       DelayedTask          retryTask;

  
  public Session2( 
     TaskExecutor            scheduler
    ,SessionCache            sessionCache
    ,QuotaListener        notifier
    ,RequestHandler          dispatcher 
    ,ByteArrayDigestSource   digest 
    ,Signature2            credentials
  ) 
  throws WrapperException
  {
    // If the cache has no entry, SessionCache.load gives a fresh quota for the account's type.
    this.quota         = sessionCache.load( 
                           credentials.getSigner() );
    
    this.sessionCache  = sessionCache;
    this.scheduler     = scheduler;
    this.dispatcher    = dispatcher;
    
    assert digest != null;
    
    this.settings      = digest;
    this.credentials   = credentials;
    this.accountId     = credentials.getSigner();
    
    this.listeners     = 
      new CopyOnWriteArrayList<QuotaListener>();
    
    this.listeners.add( notifier );
    
    this.backoffMillis = 1000 * 60 * 5;
    
    // Submitting under the lock means the synchronized run cannot start before retryTask is
    // assigned, which run reads.
    synchronized ( this )
    {
      this.retryTask  = this.scheduler.submit( this );
    
      assert this.retryTask != null;
    }
    
    assert credentials != null;
  }
  
  
  @Override
  public synchronized void run()
  {
    if ( credentials != null )
    {
      dispatcher.handleEvent( this, credentials );
      
      // A follow-up run is queued only when the current task's describe() is null; otherwise this
      // run queues nothing.
      if ( retryTask.describe() == null )
      {
        retryTask = scheduler.submitAfter( backoffMillis, this );
      }
    }
  }
  
  
  public final synchronized void scheduleRetry()
  {
    // Acts only while the backoff is over one minute. After a reset to 30 seconds, further calls
    // do nothing until updates double it past 60 seconds again (30, then 60, then 120 seconds).
    if ( backoffMillis > 1000 * 60 )
    {
      backoffMillis = 1000 * 30;
      retryTask  = scheduler.submitAfter( 2000, this );
    
      assert retryTask != null;
    }
  }
  
  
  @Override
  public final void elementUpdated( Quota q )
  {
    try
    {
      synchronized ( this )
      {
        if ( credentials != null )
        {
          // Successive updates give 5, 10, then 20 minutes, which then stays the cap.
          backoffMillis <<= 1; //double it
  
          if ( backoffMillis > 20 * 60 * 1000 )
            backoffMillis = 20 * 60 * 1000;
  
          quota = q;
          
          try
          {
            // Uses SessionCache's package-private table directly; its checked exceptions become
            // unchecked.
            sessionCache.cache.put( 
              credentials.getSigner(), quota );
          }
          catch ( UnexpectedException ue )
          {
            throw new RuntimeException( ue );
          }
          catch ( FileException fe )
          {
            throw new RuntimeException( fe );
          }
          catch ( AbortException ae )
          {
            throw new RuntimeException( ae );
          }
        }
      }
    
      // Listeners are called outside the lock, even when credentials are null and nothing was
      // stored.
      notifyListeners();
    }
    catch ( WrapperException we )
    {
      // Logged under the account id and not rethrown.
      LOG.error( accountId.toString(), we );
    }
  }
  
  
  private final void notifyListeners()
  {
    for ( QuotaListener listener : listeners )
    {
      listener.quotaChanged();
    }
  }
  

  @Override
  public final Quota getQuota()
  {
    return quota;
  }
  

  @Override
  public final synchronized void onConnectionError( ChainedIOException cie )
  {    
    LOG.warn( "", cie );
  }
  

  @Override
  public final synchronized void onProtocolError( RemoteException re )
  {
    // The same 20-minute cap as in elementUpdated applies here.
    backoffMillis <<= 1;

    if ( backoffMillis > 20 * 60 * 1000 )
      backoffMillis = 20 * 60 * 1000;
    
    ElementKey id = accountId;
    
    if ( id == null )
      LOG.error( "not logged in", re );
    else
      LOG.error( accountId.toString(), re );
  }
  

  @Override
  public final ElementKey getAccountId()
  {
    return accountId;
  }
  
  
  @Override
  public final ByteArrayDigestSource getSettings()
  {
    return settings;
  }
  

  @Override
  public int hashCode()
  {
    // Identity is the account id alone; equals casts without a type check, so it must only be
    // given Session2 instances.
    return accountId.hashCode();
  }


  @Override
  public boolean equals( Object that )
  {
    return this.accountId.equals(
        ((Session2)that).accountId );
  }
  
  
  @Override
  public String toString()
  {
    return this.accountId + ": " + this.quota;
  }
}
