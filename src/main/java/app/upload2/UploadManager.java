/*
 * Wires the upload side together. The constructor builds one UploadPieceCache, wraps it in a
 * DiskCache, and gives the same cache to the inner dispatcher and a CacheCleaner. Deferred run()
 * clears old files, starts the batch content upload and finally redirects the piece cache's upload
 * events to the FolderManager router. The content sender is created lazily and shared by run() and
 * getSender(), and upload listeners are notified through NotifyFilesTask.
 */
package app.upload2;

import app.fault.AbortException;
import app.AppContext;
import app.AppContexts;
import app.access.ElementKey;
import app.access.KeyPair;
import app.cache4.DiskCache;
import app.domain.DomainApplication;
import app.events2.ExtendedListener;
import app.network.CacheState;
import app.solrira.FileException;
import app.registry.DefaultRegistry;
import app.runtime.ClientContext;
import app.runtime.RuntimeContext;
import app.uploads.UploadsSection;
import app2.AppLifecycle;
import async.Stoppable;
import block.driver.DefaultBlockDriver;
import cache2.CacheCleaner;
import callbacks2.AbstractContent;
import jobs.Job;
import jobs.JobList;
import listeners.FolderManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.jalriro.address.DefaultProxyEndpointSource;
import net.jalriro.address.SharedProxyClient;
import settings.CacheSettings;
import settings.StorageSettings;
import store.content.Content;
import sys.WeakListenerSet;
import torrent.cache.UploadCache;
import torrent.cache.UploadPieceCache;

import java.io.File;
import java.io.IOException;

public class UploadManager
implements Stoppable, Runnable, UploadCoordinator {

  private static final Logger log = LoggerFactory.getLogger(UploadManager.class);

  /**
   * Static, so every UploadManager instance serializes sender creation on the same monitor,
   * although the sender field itself belongs to each instance.
   */
  private static final Object lock = new Object();

  public static ElementKey activeSession = null;

  private final CacheCleaner worker;

  private final DiskCache diskCache;
  private final UploadCache cacheStore;

  private final ClientContext context;

  private WeakListenerSet<UploadListener> listeners;

  /**
   * Null until ensureSender() first creates it.
   */
  private ExtendedListener sender;

  private final FolderManager router;

  private final app.uploads.UploadManager dispatcher;

  /** The element caches of the sessions that run on this manager. */
  private final java.util.List<store.cache.ElementCache> stores = new java.util.concurrent.CopyOnWriteArrayList<store.cache.ElementCache>();


  public UploadManager(ClientContext context, UploadErrorListener errorListener, AppContext appContext)
  throws IOException, InterruptedException, FileException {
    CacheSettings cacheSettings = appContext.getSettings().getCacheSettings();
    SharedProxyClient proxyClient = SharedProxyClient.getInstance();
    DefaultBlockDriver blockDriver = new DefaultBlockDriver(appContext.getAppInfo());
    File blobDir = appContext.getDataDirectory().getBlobDir();
    appContext.getSettings().getGeneralSettings();
    // This single UploadCache is shared by the disk cache, the dispatcher and the cleaner; its
    // maximum size comes from StorageSettings rather than from cacheSettings.
    cacheStore = new UploadPieceCache(cacheSettings, proxyClient, blockDriver, blobDir, StorageSettings.getMaxSize(), appContext.getAppInfo());
    cacheStore.flush();
    // Until run() executes, piece-cache upload events go to context.store; run() replaces this
    // listener with the router as its last step.
    cacheStore.setUploadListener(context.store);
    diskCache = new DiskCache(appContext.getDataDirectory(), cacheStore);
    router = new FolderManager(errorListener);
    dispatcher = new app.uploads.UploadManager(errorListener, diskCache, cacheStore);
    listeners = new WeakListenerSet<UploadListener>();
    this.context = context;
    this.worker = new CacheCleaner(cacheStore);
    DefaultRegistry.getInstance().add(new UploadsSection(this));
    AppLifecycle.getInstance().addShutdownHook(this);
    // Startup cleanup and the batch upload are deferred out of the constructor. The shutdown hook
    // later calls stop().
    AppLifecycle.getInstance().runLater(this);
  }


  public final UploadCache getUploadCache() {
    return cacheStore;
  }


  @Override
  public void run() {
    CacheCleaner.deleteOldFiles();
    ExtendedListener contentSender = ensureSender();
    CacheState cacheState = RuntimeContext.currentApp().network.state;

    // delete upload files older than one day
    try {
      // A file is deleted when its last modification is more than 86,400,000 ms old: one touched
      // 25 hours ago goes, one touched 23 hours ago stays. A null listing is skipped, and an
      // IOException while locating the directory ends the sweep without logging.
      File[] list = AppContexts.getInstance().getDataDirectory().getUploadDir().listFiles();
      if (list != null) {
        for (File f : list) {
          if ((System.currentTimeMillis() - f.lastModified()) > (1000L * 60 * 60 * 24))
            f.delete();
        }
      }
    }
    catch (IOException e) {
    }

    // Starts the batch upload with the lazily created sender and the current network cache state.
    dispatcher.startContentUpload(contentSender, null, 0, cacheState, true);

    // Only after the sweep and the upload start do piece-cache upload events go to the router.
    cacheStore.setUploadListener(this.router);
  }


  public final app.uploads.UploadManager getDispatcher() {
    return dispatcher;
  }


  public final FolderManager getRouter() {
    return router;
  }


  @Override
  public final synchronized void stop() {
    // Order is cleaner, then disk-cache index, then the piece cache itself, which both of the
    // others were built over.
    worker.flush();
    diskCache.flush();
    cacheStore.close();
  }


  public final ExtendedListener getSender() {
    return ensureSender();
  }


  /**
   * Creation is checked and done under the static lock, so each instance builds at most one
   * ContentMessageSender, taking its endpoints from the global settings.
   */
  public final ExtendedListener ensureSender() {
    synchronized (lock) {
      if (this.sender == null) {
        this.sender = new ContentMessageSender(new DefaultProxyEndpointSource(AppLifecycle.getGlobalSettings()));
      }
    }
    return this.sender;
  }


  public final JobList getJobList(ElementKey group) {
    return router.getJobs(group);
  }


  /**
   * Only groups with type code 18 are handled: the job list comes from the router of the
   * application-wide cache instance, not necessarily this one, and the group is removed from every
   * job in it. A null job list or any other type code does nothing.
   */
  public static void dispatch(ElementKey group) {
    if (group.getTypeCode() == 18) {
      if (group.getTypeCode() == 18) {
        JobList jobs = DomainApplication.getCache().router.getJobs(group);
        if (jobs != null)
          for (Job job : jobs.items) {
            job.removeItem(group);
          }
      }
      else
        assert false : group;
    }
  }


  /**
   * The disk cache returns the still-reachable entry for this content, or creates and tracks a new
   * one.
   */
  public final AbstractContent getEntry(Content content) {
    return diskCache.getOrCreate(content);
  }


  public final java.util.List<store.cache.ElementCache> getStores() {
    return stores;
  }


  public final DiskCache getStore() {
    return diskCache;
  }


  public final void addListener(UploadListener listener) {
    listeners.add(listener);
  }


  public final WeakListenerSet<UploadListener> getListeners() {
    return listeners;
  }

  /**
   * Each listener in the weak set receives the whole key batch with the same content.
   */
  public final void notifyListeners(KeyPair[] keys, Content content) throws AbortException {
    listeners.dispatch(new NotifyFilesTask(this, keys, content));
  }
}
