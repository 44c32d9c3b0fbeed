/*
 * Serves block reads from files registered as external copies of blobs, and falls back to another
 * BlockReader when a blob has no usable file. put records or extends a file entry in a disk-backed
 * store that is opened on first use. readBlock asks the piece source for blob metadata and hands
 * the lookup to LookupListener, which completes the returned future from the request cache, the
 * file or the delegate.
 */
package app.cache3;

import app.block.Block;
import app.cache2.CacheBackend;
import app.cache.segment.PieceSource;
import app.piece2.BlockReader;
import app.piece2.Priority;
import app.security.SymmetricKey;
import async.Future2;
import blobs.BlobId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;

public class CachingStore implements BlockReader
{
   static final Logger log = LoggerFactory.getLogger(CachingStore.class);
   final BlockReader delegate;
   final CacheBackend requests;
   private ExternalCache storage;
   private final File directory;


   
   public CachingStore(File path, CacheBackend requestStore, BlockReader pieceStore)
   {
      this.directory = path;
      this.delegate = pieceStore;
      this.requests = requestStore;
   }


   
   /*
    ** Lazy initialization 
    */
   
   synchronized ExternalCache openStorage() throws IOException, InterruptedException
   {
      if (this.storage == null)
      {
         // Opened on first use under the object's lock, so concurrent callers share one
         // ExternalCache.
         this.storage = new ExternalCache(this.directory);
      }

      return this.storage;
   }


   
   /*
    ** Public API 
    */
   
   public final void put(BlobId blob, File source, SymmetricKey encoding)
   {
      try
      {
         ExternalCache cache = openStorage();
         CacheEntry e = cache.store.get(blob);
         boolean dirty;

         if (e == null)
         {
            e = new CacheEntry(source, encoding);
            dirty = true;
         }
         else
         {
            dirty = e.addPath(source.getAbsolutePath());
         }

         // Only new entries, or entries whose path list changed, are written back to the store.
         if (dirty)
         {
            cache.store.put(blob, e);
         }
      }
      catch (IOException e)
      {
         log.error("Could not store external", e);
      } 
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
      }
   }

   @Override
   public final Future2<Block, IOException> readBlock(PieceSource source, int i, Priority priority)
   {
      BlobId blobId = source.getBlobKey().getBlobId();
      Future2<Block, IOException> result;
      
      // contains runs ExternalCache.find, which can drop an entry whose paths all fail validation,
      // so true means a file matched at the time of the check.
      if (contains(blobId))
      {
         result = new Future2<Block, IOException>();
         source.requestBlob(new LookupListener(this, result, i, source, priority, blobId));
      }
      else
      {
         result = this.delegate.readBlock(source, i, priority);   
      }

      return result;
   }

   public final boolean contains(BlobId blob)
   {
      boolean found = false;

      try
      {
         // An IOException while opening the storage leaves found false, so readBlock sends the
         // request to the delegate.
         ExternalCache cache = openStorage();
         found = cache.find(blob) != null;
      }
      catch (IOException e)
      {
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
      }

      return found;
   }

   public final synchronized void clear()
   {
      if (this.storage != null)
      {
         this.storage.store.close();
      }
   }
}
