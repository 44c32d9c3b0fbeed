/*
 * Sets up the domain-level runtime: the constructor registers the message factory, builds an
 * upload manager and an id generator, and starts an HTTP frontend when the configured server
 * address is enabled. Static accessors reach the single current application through AppLifecycle
 * and cast it to DomainApplication, so they need such an application to be current; hasInstance
 * tests for that. The thumbnailer and metadata factory are not set by the constructor; callers
 * inject them through setters, and the static methods read them later.
 */
package app.domain;

import app.AppContext;
import app.http.HttpFrontend;
import app.lookup.FileLookup;
import app.lookup.StreamOpener;
import app.network.HostResolver;
import app.platform.PlatformSettings;
import app.solrira.FileException;
import app.runtime.RuntimeContext;
import app.upload2.UploadErrorListener;
import app.upload2.UploadManager;
import app2.AppLifecycle;
import files.FileEntry;
import image.resize.Thumbnailer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import protocol.ApiException;
import settings.ServerAddress;
import store.cache.IdGenerator;

import java.io.IOException;

public class DomainApplication extends RuntimeContext {
  /**
   * Controls whether the null checks in createThumbnail and getMetadataFactory run; with
   * assertions off, getMetadataFactory returns null and createThumbnail fails when it calls
   * resolve on the missing thumbnailer.
   */
  static final boolean assertionsDisabled = !DomainApplication.class.desiredAssertionStatus();
  private static final Logger logger = LoggerFactory.getLogger(DomainApplication.class);
  private FileLookup thumbnailer;
  private StreamOpener metadataFactory;
  private final UploadManager cache;
  private IdGenerator pool;

  public DomainApplication(UploadErrorListener eventHandler, AppContext context, PlatformSettings settings, HostResolver addresses) throws IOException, InterruptedException, FileException {
    super(context, addresses, settings);
    // Registers this package's MessageFactory with the base factory before any other collaborator
    // is built in this constructor.
    MessageFactory.register();
    this.cache = new UploadManager(this.app, eventHandler, context);
    this.pool = new IdGenerator(addresses);
    ServerAddress serverAddress = context.getSettings().getServerAddress();
    // The frontend starts only when the address is enabled; an IOException is logged and
    // construction continues without it.
    if (serverAddress.isEnabled()) {
      try {
        HttpFrontend.start(serverAddress);
      } catch (IOException e) {
        logger.warn("Could not start http server with settings " + serverAddress, e);
      } catch (InterruptedException e) {
        // Restores the interrupt flag before wrapping, so code further up the stack can still see
        // the interruption; construction then aborts.
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
    }
  }

  public static UploadManager getCache() {
    // Throws ClassCastException when the current application is not a DomainApplication;
    // hasInstance can be checked first.
    return ((DomainApplication) AppLifecycle.currentApplication()).cache;
  }

  @Override
  public String toString() {
    String result = "Domain Application";
    String userName = getUserName();
    // getUserName returns null here, so the result is just "Domain Application" followed by CRLF,
    // a tab and the base string in parentheses, unless a subclass supplies a name.
    if (userName != null) {
      result = new StringBuilder(String.valueOf(result)).append(", user: ").append(userName).toString();
    }
    return new StringBuilder(String.valueOf(result)).append("\r\n\t(").append(super.toString()).append(")").toString();
  }

  protected String getUserName() {
    return null;
  }

  public final void setThumbnailer(FileLookup thumbnailer) {
    this.thumbnailer = thumbnailer;
  }

  public final FileLookup getThumbnailer() {
    return this.thumbnailer;
  }

  public static Thumbnailer createThumbnail(FileEntry fd) throws ApiException {
    // Same cast rule as getCache; the thumbnailer must have been set through setThumbnailer
    // beforehand.
    DomainApplication app = (DomainApplication) AppLifecycle.currentApplication();
    if (!assertionsDisabled && app.thumbnailer == null) {
      throw new AssertionError("thumbnailer must not be null. Use ServiceApplication.getInstance().setThumbnailFactory(IThumbnailer).");
    }
    return app.thumbnailer.resolve(fd);
  }

  public final void setMetadataFactory(StreamOpener metadataFactory) {
    this.metadataFactory = metadataFactory;
  }

  public static boolean hasInstance() {
    // The short-circuit calls currentApplication only after isApplicationSet is true, and returns
    // false for any other application type.
    return AppLifecycle.isApplicationSet() && (AppLifecycle.currentApplication() instanceof DomainApplication);
  }

  public static StreamOpener getMetadataFactory() {
    DomainApplication app = (DomainApplication) AppLifecycle.currentApplication();
    if (!assertionsDisabled && app.metadataFactory == null) {
      throw new AssertionError("metadataFactory must not be null.  Use ServiceApplication.getInstance().setMetadataFactory(IMetadataFactory).");
    }
    return app.metadataFactory;
  }

  public static IdGenerator getPool() {
    return ((DomainApplication) AppLifecycle.currentApplication()).pool;
  }
}
