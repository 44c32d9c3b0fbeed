/*
 * Completes a single block request once the blob's metadata arrives. It maps the block index to a
 * piece position and a slot within that piece. It then tries the request cache, then the external
 * file, and finally the owner's delegate reader, and each of these ends by completing or failing
 * the future handed in by CachingStore.readBlock.
 */
package app.cache3;

import app.block.Block;
import app.cache2.CacheKey;
import app.cache.segment.PieceSource;
import app.piece.PieceHash;
import app.piece.PieceHashes;
import app.piece2.Priority;
import async.Future2;
import blobs.Blob;
import blobs.BlobId;
import request.BlobCallback;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.io.IOException;

final class LookupListener implements BlobCallback
{
   final CachingStore owner;
   private final Future2<Block, IOException> future;
   private final int pieceIndex;
   private final Priority progress;
   private final PieceSource request;
   private final BlobId key;
   
   

   LookupListener(CachingStore store, Future2<Block, IOException> result, int i, PieceSource r, Priority p,
      BlobId blob)
   {
      owner = store;
      future = result;
      pieceIndex = i; 
      progress = p;
      request = r;
      key = blob;
   }

   @Override
   public final void onProtocolError(RemoteException remoteEx)
   {
      // The RemoteException becomes the cause of an IOException, since the future fails only with
      // IOException.
      this.future.fail((IOException) new IOException().initCause(remoteEx));
   }

   @Override
   public final void onConnectionError(ChainedIOException localEx)
   {
      this.future.fail(localEx);
   }

   @Override
   public final void elementUpdated(Blob element)
   {
      try
      {
         // check if piece is in cache already
         final int pos = this.pieceIndex / 32;
         // Blocks are grouped 32 to a piece, so index 70 gives piece position 2 and slot 6.
         PieceHash hash = element.getPiece(pos);
         Block block;

         // A cached block is used only when it is marked dirty; a block that is present but not
         // dirty falls through to the delegate.
         if ((block = this.owner.requests.get(new CacheKey(hash, (byte) (this.pieceIndex % 32)))) == null)
         {
            // check file cache
            ExternalCache cache = this.owner.openStorage();
            CacheEntry e = cache.find(this.key);

            if (e != null)
            {
               assert element.hasSignatures() : this.request.getBlobKey();
               // The piece is decoded with a key derived from the entry's stored key and the piece
               // position, then hashed again so it can be compared with the metadata's piece hash.
               Block[] pieceRef = e.readPieces(element.transformPiece(e.getHeader(), pos), pos);
               PieceHashes retrievedHashes = new PieceHashes(pieceRef);

               // check if blob metadata is outdated
               if (retrievedHashes.getKey().equals(hash))
               {
                  // All 32 blocks of a matching piece go into the request cache marked dirty, so
                  // later requests for the same piece are answered without rereading the file.
                  for (byte i = 0; i < 32; i++)
                  {
                     Block b = pieceRef[i];
                     b.dirty = true;
                     this.owner.requests.put(new CacheKey(hash, i), b, false);
                  }

                  // return requested block
                  this.future.complete(pieceRef[this.pieceIndex % 32]);
                  return;
               }
               else
               {
                  // remove file from external cache and read piece from delegate
                  cache.remove(this.key);
               }
            }
         }
         else
         {
            if (block.dirty)
            {
               // return requested block
               this.future.complete(block);
               return;
            }
         }
      }
      catch (IOException e)
      {
         // Cache I/O failures are only logged; control then falls through to the delegate read.
         CachingStore.log.warn("Cache access problem", e);
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
         // An interrupt fails the future instead of trying the delegate.
         this.future.fail((IOException) new IOException().initCause(e));
         return;
      }

      // next try to fetch from delegate reader
      PieceSource r = this.request;
      int i = this.pieceIndex;
      Priority t = this.progress;
      Future2<Block, IOException> result = this.future;
      // ResultCallback forwards the delegate's outcome to this same future.
      this.owner.delegate.readBlock(r, i, t).addListener(new ResultCallback(this, result));
   }

}
