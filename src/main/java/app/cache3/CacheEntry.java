/*
 * Records where a file's cached content lives on disk, together with its key, size and
 * modification time, and serializes itself for the external cache. Paths are checked against the
 * stored size and time. When the main path no longer matches, pending alternative paths are tried
 * in order, and the first match becomes the main path. Reading returns the 32 blocks of one piece,
 * each encoded with a key the caller supplies.
 */
package app.cache3;

import app.codec2.Serializer;
import app.common.BufferWriter;
import app.piece.PieceReader;
import app.block.Block;
import app.security.SymmetricKey;
import sys.ArrayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CacheEntry implements BufferWriter
{
   private SymmetricKey header;
   private long length;
   private long lastModified;
   private String path;
   /**
    * Alternative locations for the same content, tried front to back by popValidPath; their count
    * is written as a single byte.
    */
   private String[] pendingPaths;


   
   public CacheEntry(File file, SymmetricKey header)
   {
      this.path = file.getAbsolutePath();
      this.lastModified = file.lastModified();
      this.header = header;
      this.length = file.length();
      this.pendingPaths = new String[0];
   }
   
   /**
    * Reads fields in exactly the order toBytes writes them: version byte, length, modification
    * time, key, path, pending count, then the pending paths.
    */
   private CacheEntry(ByteBuffer in)
   {
      byte version = in.get();
      assert version == 1;
      this.length = in.getLong();
      this.lastModified = in.getLong();
      this.header = SymmetricKey.deserialize(in);
      this.path = Serializer.readString(in);
      final byte numPending = in.get();
      this.pendingPaths = new String[numPending];

      for (int i=0; i<numPending; i++)
      {
         this.pendingPaths[i] = Serializer.readString(in);
      }
   }

   public final boolean addPath(String path)
   {
      boolean dirty;

      if ((path == null) || (path.equals(this.path)))
      {
         dirty = false;
      }
      else
      {
         String[]current = this.pendingPaths;
         // A change is reported only when ArrayUtils.addBounded returns a new array, so the caller
         // writes the entry back only then.
         this.pendingPaths = ArrayUtils.addBounded(current, path, new String[current.length + 1]);
         dirty = current != this.pendingPaths;
      }

      return dirty;
   }

   public final boolean popValidPath()
   {
      boolean stop;

      // A matching main path ends the search at once. Otherwise each pending path is removed as it
      // is tried, so failing paths are dropped for good, and an emptied list gives false.
      if (!(stop = isValid(this.path)))
      {
         synchronized (this)
         {
            while (this.pendingPaths.length > 0)
            {
               final String current = this.pendingPaths[0];
               this.pendingPaths = ArrayUtils.removeAt(this.pendingPaths, 0, new String[this.pendingPaths.length - 1]);
               
               if (isValid(current))
               {
                  this.path = current;
                  return true;
               }
            }
         }
      }
      
      return stop;
   }
   
   private boolean isValid(String path)
   {
      boolean found;

      if (path == null)
      {
         found = false;
      }
      else
      {
         File f = new File(path);
         // A path counts only when both its size and its modification time equal the values
         // recorded at construction.
         found = (f.length() == this.length) && (this.lastModified == f.lastModified());
      }
      
      return found;
   }

   final public synchronized Block[] readPieces(SymmetricKey blobHeader, int offset) throws IOException
   {
      PieceAccess extractor = new PieceAccess(this, blobHeader);
      // Each piece spans 4194304 bytes, the 32 blocks of 131072 bytes that PieceReader reads;
      // offset 2 skips 8388608 bytes.
      final long blobOffset = offset * 4194304L;
      FileInputStream fis = new FileInputStream(this.path);

      try
      {
         fis.skip(blobOffset);
         PieceReader res = new PieceReader(fis, new boolean[] { true }, extractor);
         return res.getBlocks();
      }
      finally
      {
         fis.close();
      }
   }

   public final SymmetricKey getHeader()
   {
      return this.header;
   }
   
   @Override
   public synchronized void toBytes(ByteBuffer out)
   {
      out.put((byte) 1);
      out.putLong(this.length);
      out.putLong(this.lastModified);
      this.header.writeTo(out);
      Serializer.writeString(this.path, out);
      // Written as one byte to match the single byte the reading constructor takes.
      final byte numPending = (byte) this.pendingPaths.length;
      out.put(numPending);
      
      for (int i=0; i<this.pendingPaths.length; i++)
      {
         Serializer.writeString(this.pendingPaths[i], out);
      }
   }

   public static CacheEntry read(ByteBuffer in)
   {
      return new CacheEntry(in);
   }

}
