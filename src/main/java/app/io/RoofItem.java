/*
 * Serves as the base for files and folders on the device's file IO, each identified by a
 * RoofItemKey and created through the item store. It keeps the item's attributes with a timestamp
 * and refreshes them asynchronously. getAttributes returns the current value at once and, when
 * that value is older than cacheTimeout and the parent folder is not loading, starts a fetch whose
 * AttributesCallback stores the result and clears the refreshing flag. Parent items are found
 * through a lazily resolved parent key, and file IO exceptions are translated into
 * FlaggedException codes for callers.
 */
package app.io;

import app.access.AccessLevel;
import app.access.ElementEvent;
import app.access.FileName;
import app.access.FileTypes;
import app.access.SharingLevel;
import app.callback.EventBroadcaster;
import app.callback.EventListener;
import app.device3.Device2;
import app.device3.ShareAccessProvider;
import app.error.FlaggedException;
import app.resources.Messages;
import flags.Flags;
import futures.Futures;
import keystore.ItemStore;
import keystore.RoofItemKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sys.Time;
import torrent.AbstractTorrentHandle;
import torrent.ItemNode;
import torrent.ItemKey;
import torrent.Torrent;
import torrent.TorrentSession;

import com.lanladex.roof.exception.DeviceOfflineException;
import com.lanladex.roof.exception.ErrorException;
import com.lanladex.roof.exception.NetworkErrorException;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.IFileIO;
import com.lanladex.roof.fileio.exceptions.AccessDeniedException;
import com.lanladex.roof.fileio.exceptions.DoesNotExistException;
import com.lanladex.roof.fileio.exceptions.InvalidHandleException;
import com.lanladex.roof.fileio.exceptions.InvalidTypeException;
import com.lanladex.roof.nas_config.ShareAccessThrough;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * File object in Roof returned from folder listings
 */
public abstract class RoofItem
extends AbstractTorrentHandle
implements ItemNode
{
  static final Logger           logger          = LoggerFactory.getLogger(RoofItem.class);
  /**
   * 5 minutes (300000 ms) in slow mode, otherwise 1 minute (60000 ms); both the attribute cache
   * and the children cache use it.
   */
  protected final static long   cacheTimeout    = Flags.slowMode ? 5 * 1000 * 60 : 1 * 1000 * 60;//in ms
  /**
   * Set by the parent folder when it creates the child or by setParentKey, or resolved from the
   * file IO when first needed.
   */
  RoofItemKey                   parentKeyCache; //requested and set on loads
  /**
   * Sanitized name, rebuilt from the attributes after setAttributes clears it.
   */
  private FileName              cachedName;
  private final EventBroadcaster listeners= new EventBroadcaster();
  /**
   * Set while an async attribute fetch is outstanding; AttributesCallback clears it on both
   * success and failure.
   */
  AtomicBoolean          refreshing      = new AtomicBoolean(false);
  protected  final IFileIO      fileIO;
  final RoofItemKey             key;
  /**
   * Separate from parentKeyCache: getParentFolder and getPieceState use this key, while getParent
   * uses the cache.
   */
  RoofItemKey                   parentKey;
  /**
   * The constructor stores whatever it is given, including null, and getters that need attributes
   * treat null as unresolved.
   */
  private FileAttributes attributes;     //mutable, loaded on request
  protected ItemStore       itemFactory;
  /**
   * Time of construction or of the last setAttributes; isRefreshable measures staleness from it.
   */
  private volatile long         attributesTime;
  
  @Override
  public final TorrentSession findSession()
  {
    return getParentFolder();
  }
  
  @Override
  public final ItemKey getInfoHash()
  {
    return key;
  }
  
  protected RoofItem(final IFileIO roof,
                           FileAttributes attributes, final RoofItemKey i,
                           RoofItemKey parentKey, ItemStore uiRoof)
  {
    super();
    // Both the file IO and the key are required, and a null for either fails construction at once.
    if (roof == null)
      throw new RuntimeException("fileIO is null");
    if (i == null)
      throw new RuntimeException("key is null");
    this.fileIO = roof;
    this.key = i;
    this.parentKey = parentKey;
    this.attributes = attributes;
    this.itemFactory = uiRoof;
    this.attributesTime = Time.millis();
  }
  
  /**
   * Gets this Torrent attributes as they have resolved the last time
   * @return the attributes this uitorrent has the last time its refreshed
   */
  public final FileAttributes getAttributes()
  {
    // The refresh is asynchronous, so this call still returns the old attributes; the new ones
    // appear on a later call.
    if (this.isRefreshable())
      this.refreshAttributes();
    return this.attributes;
  }
    
  /** Streaming facts of this item from its current attributes and its name's file type. */
  public final MediaInfo getMediaInfo()
  {
    byte type;
    try
    {
      type = FileTypes.typeOf(getFileName());
    }
    catch (FlaggedException e)
    {
      // Type 0 stands in while the name cannot be resolved.
      type = 0;
    }
    return new MediaInfo(getAttributes(), type);
  }

  public void refreshAttributes()
  {
    // Only one fetch runs at a time; a call made during a fetch does nothing.
    if (!refreshing.getAndSet(true))
    {
      if (logger.isDebugEnabled()){
        String message = "requesting attributes for " + this.key.getExtra();
        logger.debug(message);
      }
      Futures.addCallback(fileIO.getAttributes_async(key.getExtra()), new AttributesCallback(this));
    }
  }
  
  public final boolean isRefreshable()
  {
    // Example: attributes set at 0 ms with a 60000 ms timeout become refreshable from 60001 ms,
    // provided the parent folder is not loading.
    long expiry = attributesTime + cacheTimeout;
    long now = Time.millis();
    boolean refreshable = true;
    try{
      if (false) throw new InterruptedException(); // allows the InterruptedException handler below
      try{
        if (expiry < now){
          // Resolving the parent key goes to the file IO; a FlaggedException or RoofException on
          // the way leaves refreshable true.
          if (this.parentKeyCache == null)
            this.parentKeyCache = resolveParentKey();
          Object hdl;
          // An item that resolves to itself is treated as its own parent, so a loading folder
          // blocks its own refresh.
          if (key.equals(parentKeyCache)){
            logger.error("@kim Item has itself as parent " + parentKeyCache);
            hdl = this;
          }
          else
            hdl = getParent();
          // no refresh while the parent folder is loading its children
          refreshable = hdl instanceof RoofFolder ? !((RoofFolder) hdl).isLoading() : true;
        }
        else
          refreshable = false;
      }catch (FlaggedException | RoofException ignore) {}
    }catch (InterruptedException ignore) {
      Thread.currentThread().interrupt();
      refreshable = false;
    }
    return refreshable;
  }
  
  /**
   * Returns this Roof FileAttributes id
   * @return id
   * @throws FlaggedException if the attributes are not resolved
   */
  protected final String getFileId() throws FlaggedException
  {
    // The id is the file IO identifier that folder operations pass on; without attributes there is
    // none.
    if (attributes == null)
      throw new FlaggedException("File attributes are not resolved for " +this.key);
    else
      return attributes.getId();
    }

  @Override
  public TorrentSession getParent() throws FlaggedException
  {
    try
    {
      if (false)  throw new InterruptedException(); // allows the InterruptedException handler below
      if (this.parentKeyCache == null)
        this.parentKeyCache = resolveParentKey();
      // Attributes are passed as null; the parent is looked up in the item store by its cached
      // key.
      return (TorrentSession)itemFactory.getOrCreate(parentKeyCache, this.parentKey, null, fileIO);
      }catch (RoofException ex) {
      throw new FlaggedException(ex);
    }catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new FlaggedException(e);
      }
  }

  @Override
  public final FileName getFileName() throws FlaggedException
  {
    // The name is computed once from the attributes and reused until setAttributes clears it;
    // unlike getAttributes, it never starts a refresh.
    if (this.cachedName == null)
      if (this.attributes == null)
        throw new FlaggedException("File attributes are not resolved for " +this.key);
      else
        this.cachedName = FileName.sanitize(this.attributes.getName());
    return cachedName;
  }

  @Override
  public final long getModifiedTime() throws FlaggedException
  {
    FileAttributes attributes = getAttributes();
    if (attributes == null)
      throw new FlaggedException("File attributes are not resolved for " +this.key);
    // Attribute dates are in seconds, so a stored 2 becomes 2000 ms.
    return attributes.getModificationDate() * 1000L;
  }

  @Override
  public final long getCreatedTime()
  {
    return getAttributes().getCreationDate() * 1000L;
  }

  @Override
  public final String getDisplayName()
  {
    try{
      // "..." is shown while the attributes are unresolved.
      return this.getFileName().getName();
    }catch (FlaggedException ignore) {}
    return "...";
  }
  
  @Override
  public final boolean isReadable()
  {
    return true;
  }

  @Override
  public final boolean isWritable()
  {
    return true;
  }
  
  @Override
  public boolean isDeletable()
  {
    return true;
  }
  
  @Override
  public AccessLevel getAccessLevel() throws FlaggedException
  {
    // For a RoofFolder parent this recurses further up, until it reaches a session that defines
    // its own level.
    return getParent().getAccessLevel();
  }

  public static FlaggedException toRoofException(Exception e)
  {
    // Codes: 0 for generic, handle and type errors and for anything unmatched; 8 for network
    // errors and offline devices; 16 for access denied; 6 for missing items. Only the nonzero
    // codes carry a translated message.
    if (e instanceof ErrorException     
        || e instanceof InvalidHandleException 
        || e instanceof InvalidTypeException  )
      return new FlaggedException(e,"",0);
  
    if (e instanceof NetworkErrorException)
      return new FlaggedException(e,Messages.translate("DeviceDiscovery.wizard.pageConnectionTest.error.connectingToDevice"),8);
    if (e instanceof DeviceOfflineException)
      return new FlaggedException(e,Messages.translate("RoofDeviceStatusFacade.offlineDevice"),8);
    if (e instanceof AccessDeniedException) 
      return new FlaggedException(e,Messages.translate("RoofItem.AccessDeniedException.message"),16);
    if (e instanceof DoesNotExistException) 
      return new FlaggedException(e,Messages.translate("RoofItem.DoesNotExistException.message"),6);

    return new FlaggedException(e,"",0);
  }
  
  public final RoofFolder getParentFolder()
  {
    // Uses parentKey, not parentKeyCache, as both the item key and its parent key, and casts the
    // result to RoofFolder.
    return (RoofFolder) this.itemFactory.getOrCreate(
        parentKey, parentKey, null, fileIO);
    }
  
  @Override
  public final void addListener(EventListener listener){
    listeners.add(listener);
  }
  @Override
  public final void removeListener(EventListener listener){
    listeners.remove(listener);
  }
  
  @Override
  public final void setListener(EventListener listener)
  {
    listeners.addPending(listener);
  }
  
  @Override
  public void fireEvent(ElementEvent event,Object message)
  {
    listeners.dispatchEvent(this,event,message);
  }
  
  /**
   * Resolve the the source of the backing item for sharing level.
   * @param hdl 
   * @return backing item for
   */
  protected ShareAccessProvider resolveBackingItem(Torrent hdl) throws FlaggedException {
    // Walks up through getParent until it finds a ShareAccessProvider; each step may throw
    // FlaggedException.
    if (hdl instanceof ShareAccessProvider)
      return (ShareAccessProvider)hdl;
    return resolveBackingItem(hdl.getParent());
  }

  @Override
  public final SharingLevel getSharingLevel()
  throws FlaggedException
  {
    ShareAccessThrough shareAccess = resolveBackingItem(this).getShareAccess();
    // No share access means PUBLIC; DIRECT maps to PRIVATE, GROUP to SHARED and any other value to
    // PUBLIC.
    if (shareAccess == null)
      return SharingLevel.PUBLIC;
    switch(shareAccess.getThrough()){
      case DIRECT:
        return SharingLevel.PRIVATE;
      case GROUP:  
        return SharingLevel.SHARED;
      default:
        return SharingLevel.PUBLIC;
      }
    }

  public final RoofItemKey getKey()
  {
    return key;
    }

  @Override
  public final ItemKey getPieceState(){
    // Returns the parent key, not this item's key.
    return parentKey;
  }
  
  /**
   * @return the file size from the attributes
   */
  @Override
  public long getSize(){
    return getAttributes().getFileSize();
    }
  
  /**
   * Sets this Torrent attributes
   */
  public final void setAttributes(final FileAttributes attributes)
  {
    // A null is logged with a stack trace but still stored, so later getters treat the item as
    // unresolved.
    if (attributes == null)
      logger.error("@kim attributes is null",new Exception());
    this.attributes = attributes;
    // Clearing the name cache and restarting the timestamp keeps isRefreshable false for a full
    // cacheTimeout.
    this.cachedName = null;
    this.attributesTime = Time.millis();
    }

  /**
   * @return the file IO of this item
   */
  public final IFileIO getFileIO()
  {
    return this.fileIO;
  }

  /**
   * Gets the parent key from the file system. A parent whose path has
   * two elements gets type 38, any other parent type 15.
   * @return the RoofKey corresponding to the parent folder
   * @throws RoofException 
   */
  public RoofItemKey resolveParentKey()
  throws RoofException
  {
    // Asks the file IO for the parent's id using this item's id, then uses the parent's path
    // length to choose the key type.
    String pi = fileIO.getParent(key.getExtra());
    byte type;
    if (this.fileIO.getPath(pi).size() == 2)
      type = 38;
    else
      type = 15;

    return RoofItemKey.withExtra(this.key,pi,type);
    }
  
  public final void setParentKey(RoofItemKey parentKey){
    this.parentKeyCache = parentKey;
    }

  public final Device2 getDevice()
  {
    // Looks the device up in the item store by the device part of this item's key.
    return this.itemFactory.getDevice(key.getDevice());
  }

  @Override
  public final boolean isPending()
  {
    return true;
  }
}
