/*
 * Builds and tears down the services of one signed-in user's session and hands them out through
 * the SessionContext getters. The constructor runs in three stages. First it creates the thread
 * pool, engine, element cache, event manager and data manager. Then it logs in for a group room,
 * builds the services that need that room, and starts a start or thank-you transaction when the
 * room calls for one. Last it registers the user for callbacks and starts the pool. A failed login
 * calls shutdown on the partly built object, so shutdown has to cope with later fields still being
 * null.
 */
package app.entity;

import app.AppContext;
import app.access.ElementKey;
import app.access.KeyPair;
import app.access.Link;
import app.access.LoginName;
import app.change.PairManager;
import app.clearance.ActivatorRegistry;
import app.domain.DomainApplication;
import app.domain.FeedbackException;
import events2.ElementEventHandler;
import events2.EventManager;
import events2.EventSink;
import app.layout.SettingsManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.login.LoginHandler;
import app.login.LoginTask;
import app.login.PeriodicLoginRefresher;
import app.meta.api.KeyResolver;
import app.meta.api.MetaProvider;
import app.queue.MetaExecutor;
import app.solrira.FileException;
import app.resources.Messages;
import app.runtime.RuntimeContext;
import app.stamp.StampStore;
import app.state.EventRouter;
import app.state.ViewCache;
import clearance2.GroupRoom;
import session.SessionListener;
import client.session.UserDataManager;
import codec3.ElementCodec;
import net.zalvilix.RemoteCallService;
import pool.TaskExecutor;
import session.SessionManager;
import sharing.ClearanceManager;
import store.cache.ElementCache;
import store.cache.IdGenerator;
import sync.ChangeHandler;
import torrent.cache.CacheStatusQuery;
import transaction.StartTransaction;
import transaction2.ResumableTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/// Top-level coordinator for a user's session: creates, exposes and
/// shuts down the services the session is built from.
///
public class UserSession
implements SessionContext
{
  static final Logger LOG = LoggerFactory.getLogger(UserSession.class);

  /**
   * The account taken from the login task, returned by getLoginName.
   */
  private final LoginName       settings;
  private final TaskExecutor userPool;
  private final session2.SessionContext    engine;
  private final ElementCache          store;
  private final EventManager    dispatcher;
  private final UserDataManager        resolver;
  private final ActivatorRegistry    statistics;
  /**
   * Assigned once in the constructor and exposed through getSessionManager.
   */
  private       SessionManager             presence;
  final         MetaExecutor       chatManager;
  private final EventRouter  pendingRequests;
  private final ViewCache        notifications;
  /**
   * Set only once login has returned a room. It stays null if construction fails earlier, which
   * getOwnerKey checks for.
   */
  private       SessionHolder    sessionHolder;
  private final ClearanceManager messageRouter;
  private       PairManager        friendsManager;
  /**
   * Null if login failed before it was built, which shutdown tests before stopping downloads and
   * saving.
   */
  private       SettingsManager           friendsStore;
  private       PeriodicLoginRefresher friendsCache;
  private final app.queue.SyncQueue syncQueue = new app.queue.SyncQueue();
  /**
   * Volatile so that other threads calling isEnabled see the session as disabled as soon as
   * shutdown starts.
   */
  private volatile boolean closed;

  /**
   * The metaManager's fetcher also serves as the stamp store (getStampStore) and, through
   * getDispatcher, as the dispatcher.
   */
  @Override
  public final SessionDispatcher getSessionListener()
  { return(this.engine.metaManager.getFetcher()); }

  /**
   * Returns the engine's metaManager itself, whereas getMetaProvider returns the element cache
   * that wraps it.
   */
  @Override
  public final MetaProvider getStoreBase() { return(this.engine.metaManager); }

  @Override
  public final EventSink getDispatchHandler()
  { return(this.dispatcher); }

  public UserSession
    ( AppContext                app
    , IdGenerator        idGenerator
    , CacheStatusQuery cacheStatusQuery
    , SessionListener  transport
    , LoginTask              loginTask
    )
  throws FeedbackException
       , IOException
       , InterruptedException
  {
    try
    {
      this.settings       = loginTask.getAccount();
      this.userPool       = new TaskExecutor("UserPool");
      // createContext runs here while the constructor is still going, so the new ElementCodec and
      // ChangeHandler receive this session before the later fields are assigned.
      this.engine         = new session2.SessionContext(this.userPool, new ChangeHandler(this), this.createContext(), idGenerator, app);
      this.store          = new ElementCache(this.engine.metaManager);
      this.dispatcher     = new EventManager(this.store);
      // The connections and uploads from this manager are reused by the login handler, settings
      // manager and login refresher below.
      this.resolver       = new UserDataManager(this.userPool, this.engine.metaManager.getFetcher(), app.getDataDirectory().getPath());
      this.statistics     = new ActivatorRegistry();
      this.presence       = new SessionManager(this.userPool, this.resolver.newQuery(), this.resolver.getConnections());
      // Events handled by the dispatcher are also passed to the activator registry as its
      // secondary callback.
      this.dispatcher.setSecondaryCallback(this.statistics);
      this.chatManager    = new MetaExecutor(idGenerator, this.engine.metaManager, this.store, this.dispatcher, app.getDataDirectory().getPath(), cacheStatusQuery);
      this.pendingRequests = new EventRouter(this);
      this.notifications   = new ViewCache(this.userPool);
    }
    catch(FileException fileException)
    { throw new IOException(fileException); }

/// Log in, then build the services that depend on the logged-in
/// group room; on failure everything is shut down again.
///
    try
    {
      LoginHandler loginHandler    = new LoginHandler(this.engine.metaManager, this.resolver.getConnections(), this.resolver.getUploads());
      // Any FeedbackException or InterruptedException from login reaches the catch below, which
      // shuts the session down.
      GroupRoom   groupRoom         = loginHandler.login(loginTask);
      this.sessionHolder      = new SessionHolder(groupRoom);
      this.messageRouter  = new ClearanceManager(this.store, this.dispatcher, this.userPool, groupRoom.getUser());
      this.friendsManager = new PairManager(this.store, this.sessionHolder, transport);
      this.friendsStore   = new SettingsManager(app.getDataDirectory(), this.resolver.getUploads(), loginHandler.getSession());
      this.friendsCache   = new PeriodicLoginRefresher(this.userPool, this.sessionHolder, this.friendsManager, this.friendsStore, RuntimeContext.currentApp().getClientId(), this.resolver.getConnections(), this.dispatcher);

      // Puts the element cache into the application-wide store list, and shutdown removes it
      // again. Until this line runs, the global cache does not see the store.
      DomainApplication.getCache().getStores().add(this.store);

      // The cast makes the literal box to Byte rather than Integer, because containsKey compares
      // boxed keys with equals.
      if(!groupRoom.getSlots().containsKey((byte)10))
      { new StartTransaction(groupRoom).activate(); }

      // The null test comes first so that a room with no owner skips the thank-you instead of
      // throwing. The transaction is sent only when the owner is someone other than the current
      // user.
      if((groupRoom.getOwnerId() != null) && !groupRoom.getOwnerId().equals(groupRoom.getUser()))
      {
        ResumableTransaction thankTransaction;

        thankTransaction = new ResumableTransaction(groupRoom, groupRoom.getOwnerId(), Messages.translate("CurrentUserTracker.Thankyou"));
        thankTransaction.setCompletionCallback(new TransactionListener(this));
        thankTransaction.activate();
      }
    }
    catch (FeedbackException|InterruptedException exception)
    {
      // Shuts down the partly built session and rethrows the original exception unchanged, so the
      // caller sees why login failed.
      this.shutdown();
      throw exception;
    }


/// Register for callbacks for the current user, then start the pool.
///
    this.chatManager.scheduleCallback(this.getSelfUser(), this);
    // Starting the pool is the last step, after every service is built and the callback is
    // registered.
    this.userPool.start();

  }

  @Override
  public final PairManager getPairManager()
  { return(this.friendsManager); }

  @Override
  public final ElementCache getElementCache()
  { return(this.store); }

  @Override
  public final LoginName getLoginName()
  { return(this.settings); }

  @Override
  public final MetaProvider getMetaProvider()
  { return(this.store); }

  /**
   * Reads the active session from the holder on every call, so it throws if login never set the
   * holder.
   */
  @Override
  public final GroupRoom getGroupRoom()
  { return(this.sessionHolder.getActiveSession()); }

  @Override
  public final KeyResolver getKeyResolver()
  { return(this.engine.keyResolver); }

  @Override
  public final ClearanceManager getClearanceManager()
  { return(this.messageRouter); }

  @Override
  public final ActivatorRegistry getActivatorRegistry()
  { return(this.statistics); }

  public final EventManager getEventManager()
  { return(this.dispatcher); }

  @Override
  public final RemoteCallService getRemoteCallService()
  { return(this.resolver.getConnections()); }

  @Override
  public final ElementKey getSelfUser()
  { return(this.sessionHolder.getActiveSession().getUser()); }

  @Override
  public final ElementKey getOwner()
  { return(this.sessionHolder.getActiveSession().getOwner()); }

  @Override
  public final TaskExecutor getUserPool()
  { return(this.userPool); }

  @Override
  public final MetaExecutor getMetaExecutor()
  { return(this.chatManager); }

  @Override
  public final StampStore getStampStore()
  { return(this.engine.metaManager.getFetcher()); }

  @Override
  public final EventRouter getEventRouter()
  { return(this.pendingRequests); }

  /**
   * Each call returns a new codec bound to this session.
   */
  @Override
  public final ElementCodec createContext()
  { return(new ElementCodec(this)); }

  public final void shutdown()
  {
    // Set first, so isEnabled reports false during the rest of shutdown.
    this.closed = true;
    DomainApplication.getCache().getStores().remove(this.store);
    this.chatManager.shutdown();

    session2.SessionContext context = this.engine;
    // The meta manager is closed before the engine's server is shut down.
    context.metaManager.close();
    context.server.shutdown();

    if(this.friendsStore != null)
    {
      SettingsManager settingsManager = this.friendsStore;
      // The recent-downloads task is stopped and cleared before the settings are saved, so a
      // second shutdown skips stopping it.
      if(settingsManager.recentDownloads != null)
      {
        settingsManager.recentDownloads.stop();
        settingsManager.recentDownloads = null;
      }
      // Saving happens whether or not a downloads task was running.
      settingsManager.save();
    }

    // The pool is stopped only after the resolver is closed, and the dispatcher is disposed last.
    // Its threads are interrupted (Thread.stop would kill them with ThreadDeath).
    this.resolver.close();
    // Also runs when the constructor's catch calls shutdown, so the pool is interrupted before it
    // has ever been started.
    this.userPool.interruptAll();
    this.dispatcher.dispose();
  }

  @Override
  public final app.queue.SyncQueue getSyncQueue()
  { return(this.syncQueue); }

  @Override
  public final boolean isEnabled()
  { return(!this.closed); }

  @Override
  public final SessionManager getSessionManager()
  { return(this.presence); }

  @Deprecated
  public final UserDataManager getUserDataManager()
  { return(this.resolver); }

  public final SettingsManager getSettingsManager()
  { return(this.friendsStore); }

  /// Collects the key pairs for the given links and requests each of them
  /// through the element cache.
  ///
  @Override
  public final void requestLinks(ElementKey key, List<ElementKey> targets, Link[] links)
  {
    ArrayList<KeyPair> pairs = new ArrayList<>();
    MetaProvider provider = this.store;
    // pairs starts empty and filterNeeded fills it. If it adds nothing, the loop makes no
    // requests.
    this.engine.metaManager.getFetcher().filterNeeded(key, targets, links, pairs);
    // One callback instance serves every request made for this key.
    LinkRequestCallback callback = new LinkRequestCallback(this, provider, key);
    for(KeyPair pair : pairs)
    { provider.requestMetaWithCallback(null, pair, callback); }
  }

  /**
   * Like getSelfUser, this does not check sessionHolder. It therefore needs login to have
   * completed, unlike getOwnerKey.
   */
  @Override
  public final ElementKey getRootKey()
  { return(getSelfUser()); }

  @Override
  public final TaskExecutor getTaskExecutor()
  { return(this.userPool); }

  @Override
  public final GroupRoom getRoom()
  { return(getGroupRoom()); }

  /**
   * Change notifications go through the same path as requestLinks, fetching only the pairs the
   * fetcher reports as needed.
   */
  @Override
  public final void notifyChanged(ElementKey id, List<ElementKey> keys, Link[] affected)
  { requestLinks(id, keys, affected); }

  @Override
  public final EventSink getEventSink()
  { return(getDispatchHandler()); }

  @Override
  public final SessionDispatcher getDispatcher()
  { return(getSessionListener()); }

  /** The signed-in user's key (as a transaction's own context gives its signer); null until login has the room. */
  @Override
  public final ElementKey getOwnerKey()
  { return(this.sessionHolder == null ? null : getSelfUser()); }

  /**
   * Handlers are registered on the same EventManager that getEventManager and getDispatchHandler
   * return.
   */
  public final void addEventHandler(ElementEventHandler handler)
  { this.dispatcher.addHandler(handler); }
}
