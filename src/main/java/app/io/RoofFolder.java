/*
 * Represents a folder on the device's file IO and lazily lists, caches and changes its children.
 * Readers go through getChildren, which throws while nothing has been loaded yet and schedules a
 * background ChildrenLoader when the list is missing or older than cacheTimeout. The loading flag
 * keeps a single loader queued or running, and loadChildren and ensureChildrenLoaded block until
 * it finishes. Changes (remove, addFile, createFolder, rename) act on the file IO first and then
 * patch the cached list under the folder's lock, the same lock the loader holds while building and
 * installing its list.
 */
package app.io;

import app.access.FileName;
import app.fault.AbortException;
import app.error.FlaggedException;
import app.events.NoOpListener;
import app.events.ProgressListener;
import app.events.TaskObserver;
import app.item.ParentItem;
import app.resources.Messages;
import app.wrapper.ShortcutItem;
import download.TransferStats;
import files.FileEntry;
import futures.ExceptionalFuture;
import keystore.ItemStore;
import keystore.RoofItemKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pool.TaskExecutor;
import sys.ArrayUtils;
import sys.Time;
import torrent.DownloadableTorrent;
import torrent.Torrent;
import torrent.TorrentHandle;
import torrent.TorrentSession;

import com.lanladex.roof.capabilities.IRoofInterface;
import com.lanladex.roof.exception.ErrorException;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.FileIOInputStream;
import com.lanladex.roof.fileio.IFileIO;
import com.lanladex.roof.fileio.ModeOpen;
import com.lanladex.roof.fileio.exceptions.InvalidHandleException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class RoofFolder
extends RoofItem
implements TorrentHandle
{
  final static Logger     folderLogger    = LoggerFactory.getLogger(RoofFolder.class);
  /**
   * Upload chunk size for addFile; each read from the source stream and each write covers at most
   * this many bytes.
   */
  private final static int chunkSize      = FileIOInputStream.MAX_READ_SIZE;
  /**
   * matches() needs the whole name to match, so a folder named .AppleDouble is hidden but
   * .AppleDoubleOld is not.
   */
  final static Pattern    appleJunkPattern= Pattern.compile("\\.lacie|\\.AppleDouble|\\.AppleDesktop|\\.AppleDB|Network Trash Folder");
  final static Pattern    dsStorePattern  = Pattern.compile("\\.DS_Store");
  /**
   * Null until the first ChildrenLoader finishes; after that each reload replaces it wholesale,
   * while remove and addChild edit it in place under the folder's lock.
   */
  CopyOnWriteArrayList<Torrent> children;
  /**
   * True from requestChildren until ChildrenLoader finishes; isRefreshable also reads it to hold
   * off attribute refreshes of items in this folder.
   */
  AtomicBoolean             loading       = new AtomicBoolean(false);
  /**
   * MIN_VALUE makes awaitReady load on its first call, since MIN_VALUE plus cacheTimeout is still
   * far below the current time.
   */
  long                      childrenTime  = Long.MIN_VALUE;
  
  
  public RoofFolder(final IFileIO root,final FileAttributes attributes,final 
    RoofItemKey i,RoofItemKey parentKey, ItemStore uiRoof)
  {
    super(root,attributes,i,parentKey,uiRoof); 
  }
  
  /**
   * Returns an array snapshot of the cached children, optionally filtered by type code; a null or
   * empty ofType keeps all, and ofType {15} keeps only TorrentSession children. Throws while
   * children have never been loaded.
   */
  @Override
  public final Torrent[] listChildren(boolean needUserActionForExceptions, byte... ofType)
  throws FlaggedException
  {
    List<Torrent> result = getChildren();
    if (ofType != null && ofType.length != 0){
      List<Torrent> filteredChildren = new ArrayList<Torrent>();
      for (Torrent child : result){
        // 15: folder, 18: file
        byte childType = (child instanceof TorrentSession) ? (byte) 15 : (byte) 18;
        if (ArrayUtils.containsByte(ofType, childType))
          filteredChildren.add(child);
        }
        result = filteredChildren;
      }
    return result.toArray(new Torrent[0]);
  }

  /**
   * Returns the live cached list, not a copy, and still returns a stale list while a reload runs.
   * Example: with a 60000 ms timeout and children loaded at 0 ms, a call at 60001 ms requests a
   * reload and returns the old list.
   */
  protected final CopyOnWriteArrayList<Torrent> getChildren()
  throws FlaggedException
  {
    if (children==null){
      requestChildren();
      // Throwing instead of returning null means every caller depends on the first load finishing;
      // that load has already been queued by the line above.
      throw new FlaggedException(null,Messages.translate("RoofDeviceConfigFacade.loading"),32);
    }
    else if (childrenTime + cacheTimeout < Time.millis()){
      requestChildren();
    }
    return children;
  }
  
  /**
   * getAndSet turns this into a no-op while a load is pending, so concurrent callers queue a
   * single ChildrenLoader; the loader clears the flag when it ends.
   */
  protected final void requestChildren()
  {
    if (!loading.getAndSet(true)){
      if (folderLogger.isDebugEnabled()){
        String message = "requesting children for "+getKey().getExtra();
        folderLogger.debug(message);
      }
      TaskExecutor.submitImmediate(new ChildrenLoader(this));
    }
  }


  /** @param attributes information for the child to be created (must be a folder or file) */
  RoofItem createChild(FileAttributes attributes) throws ErrorException
  {
    RoofItem hdl = null;
    // FOLDER entries get key type 15 and FILE entries 18, the same codes listChildren uses; any
    // other type throws ErrorException.
    switch(attributes.getType()){
      case FOLDER:
        hdl =  (RoofItem)itemFactory.getOrCreate(
            RoofItemKey.withExtra(key,attributes.getId(),(byte) 15), parentKey, 
            attributes, fileIO);
        break;
      case FILE:
        hdl =  (RoofItem)itemFactory.getOrCreate(
            RoofItemKey.withExtra(key,attributes.getId(),(byte) 18), parentKey, 
            attributes, fileIO);
        break;
      default:
        throw new ErrorException();
      }
    
    // Presetting the parent key lets the child's getParent and isRefreshable skip resolveParentKey
    // on the file IO.
    hdl.parentKeyCache  =  key;

    return hdl;
  }

  /*
   * removal of torrent handles
   */
  @Override
  public final void remove(ProgressListener progressListener, Torrent... handlesToBeRemoved)
  throws FlaggedException
  {
    // For each handle this computes a progress count, deletes the item on the file IO by its key's
    // extra id, and then drops it from the cached list. The first RoofException stops the loop and
    // is rethrown as a FlaggedException, so later handles are left untouched.
    for (Torrent hdl : handlesToBeRemoved){
      try{
        int delTorrents = 0;
        // Progress is computed only for a real listener. The count defaults to 1; a RemoteNode
        // whose loaded item is a ParentItem with stats counts 1 plus bytesDone, and a RoofFolder
        // counts its size plus 1, so 3 children give 4.
        if (!(progressListener instanceof NoOpListener)){
          delTorrents = 1;
          try{
            if (hdl instanceof RemoteNode){
              RemoteNode remoteUiTorrent = (RemoteNode) hdl;
              if (! (remoteUiTorrent.getHandle() instanceof ShortcutItem)){
                if (remoteUiTorrent.getHandle().getOrLoadItem() instanceof ParentItem){
                  TransferStats stats = ((ParentItem) remoteUiTorrent.getHandle().getOrLoadItem()).createItemInfo();
                  if (stats!=null){
                    delTorrents = (int)(1 + stats.bytesDone);
                    }
                  }
                } 
              }
            else
              if (hdl instanceof RoofFolder)
                delTorrents = (int)(hdl.getSize() + 1);
          }catch (FlaggedException e) {}
          }
        
        fileIO.deleteAll( ((RoofItemKey) hdl.getInfoHash()).getExtra());
        // getChildren throws here if the list was never loaded, after the delete has already
        // happened.
        synchronized(this){this.getChildren().remove(hdl);}
        if (!(progressListener instanceof NoOpListener))
          progressListener.itemsProcessed(delTorrents);
        }catch (RoofException e) {
          throw toRoofException(e);
          }
      }
  }
  
  /**
   * @return number of children (does not count children of subfolders),
   * or the attributes' size while the children are not loaded
   */
  @Override
  public final long getSize() {
    long size;
    try{
      // getChildren may start a background reload as a side effect.
      size =  getChildren().size();
      }catch (FlaggedException e) {
        size = super.getSize();
        }
    return size;
  }

  /**
   * Overridden to update the list of children as well.
   */
  @Override
  public void refresh()
  {
    // Both requests are asynchronous; neither waits for its result.
    this.refreshAttributes();
    this.requestChildren();
  }
  
  
  /**
   * Whether some child is a TorrentSession.
   */
  @Override
  public final boolean hasChildren() throws FlaggedException
  {
    // Throws FlaggedException while children have never been loaded.
    for (Torrent subHdl : this.getChildren())
      if (subHdl instanceof TorrentSession)
        return true;
    return false;
  }
  
  /**
   * Search for a Torrent with the given name
   * @param filename to look for
   */
  @Override
  public final Torrent findTorrent(FileName filename) throws FlaggedException
  {
    // Linear scan that returns the first child whose name equals filename, or null; the cached
    // list may be stale.
    for (Torrent hdl : this.getChildren()){
      if (hdl.getFileName().equals(filename))
        return hdl;
      }
    return null;
  }


    /**
     * Creates the specified fileName in the current folder. The content
     * will be read from the stream entry. Also sets the last modification
     * date if the device supports it.
     * 
     * @param entry with the content to be written
     * @param fileName as the name to be given to the new file
     * @param taskObserver for cancels and progress
     * @param allowDuplicate whether to skip the check for an existing child with that name
     * @return handle representing the file created, or null if the name is taken
     */
    @Override
    public final Torrent addFile(FileEntry entry, FileName fileName, TaskObserver taskObserver, boolean allowDuplicate){
      // Any exception, checked or not, leaves through sneakyThrow, so callers can receive
      // FlaggedException or AbortException even though no throws clause is declared.
      try{
      if (!allowDuplicate){
        // The duplicate check runs against the cached list, which may be stale, so a file created
        // elsewhere since the last load is not seen.
        this.ensureChildrenLoaded();
        if (this.findTorrent(fileName) != null){
          //file already exists. exit the download
          return null;
        }
      }
      
      
        try
        {
          LinkedList<ExceptionalFuture> writeFutures = new LinkedList<ExceptionalFuture>();
          // Creates the entry in this folder and opens it for writing; the finally block closes
          // the handle unless the abort path has set it to -1.
          String fid = fileIO.createFile(getFileId(), fileName.getName());
          int handle = fileIO.open(fid, ModeOpen.WRITE);

          InputStream in = null;
          try
          {
            fileName.getName();

            // Truncating to 0 discards any prior content before writing from offset 0.
            fileIO.truncate(handle, 0L);

            in = entry.openStream();
            byte[] chunkBytes = new byte[chunkSize];
            ByteBuffer buffer = ByteBuffer.allocateDirect(chunkSize);
      
            long totalBytesRead = 0L;
            // Each round reads one chunk and writes it at offset totalBytesRead, so reads of 4 and
            // 3 bytes write at offsets 0 and 4. After end of stream the loop goes on, with read
            // returning -1 each time, until every pending async write has finished.
            while(true){
              taskObserver.onComplete();
              
              int bytesRead = in.read(chunkBytes);
              if (bytesRead == -1){ //read finished
                if (writeFutures.size() == 0)
                  break;  
                }
              else{ // can upload something
                ((Buffer) buffer).clear();
                // The direct buffer is cleared, refilled from the chunk and flipped, so the write
                // sees exactly bytesRead bytes from position 0.
                buffer.put(chunkBytes, 0, bytesRead);
                ((Buffer) buffer).flip();
                //performs the upload either sync or async
                if (((IRoofInterface) fileIO).isAsync()){ // uploads non blocking
                  // Async writes are queued in issue order with their futures; the drain loop
                  // below checks them.
                  ExceptionalFuture res = fileIO.write_async(handle, totalBytesRead, buffer);
                  writeFutures.add(res);
                  }
                else //synchronous upload
                  fileIO.write(handle, totalBytesRead, buffer);
                
                taskObserver.onProgress(bytesRead);
                totalBytesRead += bytesRead;
                }
              
              // Blocks on the oldest write once six are pending, and also removes finished writes
              // from the head. checkedGet rethrows a write failure and gives up after two minutes,
              // which the catch below turns into a Timeout FlaggedException with code 8.
              while(writeFutures.size() >= 6 || writeFutures.size() > 0 && writeFutures.element().isDone()){
                writeFutures.remove().checkedGet(2, TimeUnit.MINUTES); // throws exceptions if needed
                }
              
              }
            
          }catch (IOException e) {
             // Stream errors go through the same mapping as device errors.
             throw toRoofException(e);
          }catch (TimeoutException e) {
            throw new FlaggedException(e,"Timeout",8);
          }catch (AbortException e) {
            //if the operation in aborted, close hdls and delete the file from roof
            fileIO.destroy(handle, 1);
            // destroy is called with 1 here instead of the 0 used on the normal path, and the
            // partly written file is deleted; setting handle to -1 keeps the finally block from
            // closing it again.
            fileIO.deleteItem(fid);
            handle = -1;
            throw e;
          }finally {//close write hdl
            // On the normal path the handle is closed, then the code waits until the file is
            // synchronized and destroys the handle with 0; an InvalidHandleException at this point
            // is ignored.
            if (handle >= 0){
              try{
                fileIO.close(handle);  
                fileIO.waitForSynchronized(handle, 0);
                fileIO.destroy(handle, 0);
                }catch (com.lanladex.roof.exception.TimeoutException e) {
                throw toRoofException(e);
                }
              catch (InvalidHandleException ignore) {/*handle has been closed since*/}
              }
            //close read hdl
            if (in != null)
              in.close();
            
          }
          
          final String newFid = fid;
          // Modification dates are passed in seconds, so milliseconds are divided by 1000; for
          // example 1500 ms becomes 1 s.
          if (getDevice().hasFileIo())
            fileIO.setLastMofificationDate(newFid, entry.getLastModified()/1000);
          
          
          // Reads the new file's attributes back and adds it to the cached list if that list
          // exists.
          return addChild(newFid);
          }catch (RoofException e) {
            throw toRoofException(e);
            }catch(IOException e){
              throw toRoofException(e);
              }
      }catch (Throwable e){
        throw sneakyThrow(e);
      }
    }
    
    
    /**
     * Returns an existing subfolder of the same name instead of creating one, and refuses with
     * code 16 when a file already has that name; only otherwise is a folder created on the file
     * IO.
     */
    private TorrentSession createSubfolder(FileName filename)
    throws FlaggedException
    {
      this.ensureChildrenLoaded();
      final Torrent existingHdl = findTorrent(filename);
      if (existingHdl instanceof DownloadableTorrent)
        throw new FlaggedException(null,"File with the name '"+filename.getName()+"' already exists.",16);
      else if (existingHdl instanceof TorrentSession)
        return (TorrentSession) existingHdl;
      else
      try{
        String fid = fileIO.createFolder(getFileId(), filename.getName());
        return (TorrentSession) addChild(fid);
      }catch (RoofException e) {
        throw toRoofException(e);
      }
    }
    
    
    /**
     * Fetches the new item's attributes synchronously, builds the child and inserts it unless it
     * is already present; if children were never loaded, the item is only returned.
     */
    private Torrent addChild(String fid)
    throws RoofException
    {
      FileAttributes attributes = fileIO.getAttributes(fid);
      final RoofItem hdl = createChild(attributes);
      hdl.parentKeyCache = (key);
      synchronized (this) {
        try{
          this.getChildren().addIfAbsent(hdl);
        }catch (FlaggedException e) {/*children not loaded yet*/}
      }
      return hdl;
    }


  @Override
  public final boolean hasChild(FileName name)
  throws FlaggedException
  {
    // A null type filter returns all children; throws while children have never been loaded.
    Torrent hdls[] = listChildren(false, (byte[]) null);
    for (int ii = 0; ii < hdls.length; ii++){
      if (hdls[ii].getFileName().equals(name))
          return true;
      }
    return false;
  }

  public final void rename(Torrent handle, FileName name) throws FlaggedException
  {
    try
    {
      String id = ((RoofItem) handle).getFileId();
      // move gets an empty second argument and the new name; the method then requests a reload and
      // waits up to 10 s for it.
      fileIO.move(id,"",name.getName());
      loadChildren(10000);
    }
    catch (RoofException e)
    {
      throw toRoofException(e);
    }
  }

  @Override
  public final TorrentSession createFolder(FileName filename)
  throws FlaggedException
  {
    return createSubfolder(filename);
  }

  @Override
  public final void loadChildren(final int timeout) throws FlaggedException
  {
    
    // Time.waitUntil is given this folder, which ChildrenLoader notifies after clearing loading;
    // if the wait exceeds timeout ms, it ends in a FlaggedException.
    requestChildren();
    if (loading.get()){
      try{
        Time.waitUntil(this, timeout, new ChildrenLoadedCondition(this));
      }catch (TimeoutException e) {
        throw new FlaggedException(e,"Timeout while waiting for item "+this);
      }
    }
  }

  /**
   * Blocks, for up to 30 s, only before the first load has finished; after that a stale list is
   * accepted.
   */
  private void ensureChildrenLoaded() throws FlaggedException {
    if (this.children==null)
      loadChildren(30000);
  }

  @Override
  public byte getType()
  {
    return 10;
  }

 
  @Override
  public final void awaitReady(final int timeout)
  throws FlaggedException
  {
    // Loads only when the list is older than cacheTimeout or was never loaded, unlike
    // ensureChildrenLoaded, which ignores age.
    if (childrenTime + cacheTimeout < Time.millis())
      this.loadChildren(timeout);
  }
  public final boolean isLoading()
  {
    return loading.get();
  }

  /** Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked and erased, so the original throwable leaves unchanged; the
    // RuntimeException return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
  
}
