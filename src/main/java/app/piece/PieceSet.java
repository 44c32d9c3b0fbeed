/*
 * Combines a piece's regular block hashes with a variable list of extra hashes, which toString
 * labels erasure, and addresses both as one sequence by position. Serialization writes a version
 * byte, the regular hashes, a one-byte extra count and each extra digest. Null extras are stored
 * as the EMPTY_HASH sentinel and turned back into null on reading.
 */
package app.piece;

import app.block.Digest;
import app.codec2.Formats;
import sys.ArrayUtils;

import java.nio.ByteBuffer;

public class PieceSet
{
   public static final Digest EMPTY_HASH = Digest.fromBytes(Formats.hexToBytes("373891567AEED1235882"));
   private final PieceHashes pieceHashes;
   private final Digest[] extraHashes;

   
   
   public PieceSet(PieceHashes regularHashes)
   {
      assert regularHashes != null;
      this.pieceHashes = regularHashes;
      this.extraHashes = new Digest[0];
   }

   public PieceSet(PieceHashes regularHashes, Digest[] extraHashes)
   {
      this.pieceHashes = regularHashes;
      this.extraHashes = extraHashes;
   }

   private PieceSet(ByteBuffer in)
   {
      byte version = in.get();
      assert version == 1;
      this.pieceHashes = PieceHashes.read(in);
      this.extraHashes = new Digest[in.get()];

      for (int i=0; i<this.extraHashes.length; i++)
      {
         Digest hash = new Digest(in);

         if (hash.equals(EMPTY_HASH))
         {
            this.extraHashes[i] = null;
         }
         else
         {
            this.extraHashes[i] = hash;
         }
      }
   }

   public final PieceHashes getPieceHashes()
   {
      return this.pieceHashes;
   }
   
   public final Digest getHash(byte position)
   {
      // Positions below the regular count come from PieceHashes. With 32 regular hashes and two
      // extras, position 33 returns extraHashes[1], and 34 or more returns null.
      if (position < this.pieceHashes.getSize())
      {
         return this.pieceHashes.getHash(position);
      }
      
      if (position < this.getPieceCount())
      {
         return this.extraHashes[position - this.pieceHashes.getSize()];
      }
      
      return null;
   }
   
   public final int getPieceCount()
   {
      return this.pieceHashes.getSize() + this.extraHashes.length;
   }

   @Override
   public int hashCode()
   {
       return this.pieceHashes.hashCode();
   }

   @Override
   public boolean equals(Object obj)
   {
      PieceSet other = (PieceSet) obj;
      // Only the regular hashes decide equality, in line with hashCode; matching extras are only
      // asserted.
      boolean result = other.pieceHashes.equals(this.pieceHashes);
      assert !result || ArrayUtils.equalArrays(this.extraHashes, other.extraHashes);
      return result;
   }
   
   @Override
   public String toString()
   {
      return this.pieceHashes.toString() + ", erasure: " + ((byte) this.extraHashes.length);
   }


   public final void write(ByteBuffer out)
   {
      out.put((byte) 1);
      this.pieceHashes.write(out);
      // The count is cast to a byte, matching the single byte the reading constructor uses as the
      // array length.
      out.put((byte) this.extraHashes.length);

      for (int i=0; i<this.extraHashes.length; i++)
      {
         if (this.extraHashes[i] == null)
         {
            EMPTY_HASH.write(out);
         }
         else
         {
            this.extraHashes[i].write(out);
         }
      }
   }

   public static PieceSet read(ByteBuffer in)
   {
      return new PieceSet(in);
   }
   
   public final Digest[] getExtraHashes()
   {
      return this.extraHashes;
   }
}
