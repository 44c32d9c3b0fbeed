package app.runtime;

import app.AppContext;
import app.access.MachineId;
import app.blob.UploadListener;
import app.blob.UploadProgress;
import app.lock.request.Signature2;
import app.network.CacheState;
import app.network.HostResolver;
import app.platform.PlatformSettings;
import app2.AppLifecycle;
import app2.CommonApplication;
import blobs.Piece;
import net.solvavia.TrafficCounter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running client application: who this host is, the network state that uploads are listed
 * with, and the client side that the upload manager starts from. AppLifecycle holds the current
 * one.
 */
public abstract class RuntimeContext extends CommonApplication {

  private static final Logger LOG = LoggerFactory.getLogger(RuntimeContext.class);

  /** This host: its machine state and name. */
  public final HostResolver info;

  /** The network state of this client. */
  public final Network network = new Network();

  /** Counts the bytes this client sends and receives. */
  public final TrafficCounter trafficCounter = new TrafficCounter();

  /** The client side the upload manager starts from. */
  protected final ClientContext app;

  protected RuntimeContext(AppContext context, HostResolver info, PlatformSettings settings) {
    super(context, settings);
    this.info = info;
    this.app = new ClientContext(new EarlyUploadListener());
    // This host's pending uploads are listed under its machine key.
    if (info.state.machineId != null) {
      this.network.state = new CacheState(new Signature2(info.state.machineId.toKey(), null));
    }
  }

  public final RuntimeContext getRuntimeContext() {
    return this;
  }

  /** The current application; it must be a RuntimeContext. */
  public static RuntimeContext currentApp() {
    return (RuntimeContext) AppLifecycle.currentApplication();
  }

  /** Whether a client application is running. */
  public static boolean isActive() {
    return AppLifecycle.isApplicationSet() && AppLifecycle.currentApplication() instanceof RuntimeContext;
  }

  /** The id the servers gave this machine, or null while it has none. */
  public final MachineId getClientId() {
    return info.state.machineId;
  }

  /** The network state of a client: the signed page view its upload listings go with (this host's). */
  public static final class Network {
    public volatile CacheState state;
  }

  /** Takes the cache's upload events until the upload manager's router does. */
  private static final class EarlyUploadListener implements UploadListener {
    @Override
    public void onUploadComplete(Piece blobId) {
      LOG.debug("Upload complete: {}", blobId);
    }

    @Override
    public void onUploadStarted(Piece blobId, UploadProgress upload) {
      LOG.debug("Upload started: {}", blobId);
    }

    @Override
    public void onUploadFailed(Piece blobId) {
      LOG.warn("Upload failed: {}", blobId);
    }

    @Override
    public void onUploadFinished(Piece blobId, UploadProgress upload) {
      LOG.debug("Upload finished: {}", blobId);
    }
  }
}
