/*
 * Holds the 32 block digests of one piece and derives its PieceHash key from them. On
 * construction, digests equal to Digest.EMPTY are replaced by the shared Digest.EMPTY instance.
 * This lets write find trailing empty slots by identity and send only the leading ones, and
 * reading fills the omitted tail back in. compact filters block index lists against empty slots.
 */
package app.piece;

import app.block.Block;
import app.block.Digest;
import sys.ArrayUtils;

import java.nio.ByteBuffer;

public class PieceHashes
{
   /**
    * Mirrors the JVM assertion setting, so the explicit checks below run only when assertions are
    * enabled.
    */
   private static final boolean assertionsDisabled = !PieceHashes.class.desiredAssertionStatus();
   private final Digest[] hashes;
   public static final PieceHashes EMPTY;

   static
   {
      Block[] blocks = new Block[32];
      
      for (int i=0; i<blocks.length; i++)
      {
         blocks[i] = Block.EMPTY;
      }
      
      // The all-empty piece gets a fixed key instead of one hashed from its digests.
      EMPTY = new KeyedPieceHashes(blocks);
   }

   
   
   public PieceHashes(Block[] bodies)
   {
      if (!assertionsDisabled && bodies.length != 32)
      {
         throw new AssertionError();
      }
      
      this.hashes = new Digest[32];
      
      for (int i=0; i<bodies.length; i++)
      {
         Digest d = bodies[i].digest();
         
         // Storing the shared instance keeps the identity comparison in write correct.
         if (d.equals(Digest.EMPTY))
         {
            this.hashes[i] = Digest.EMPTY;
         }
         else
         {
            this.hashes[i] = d;
         }
      }
   }

   private PieceHashes(ByteBuffer in)
   {
      final int len = in.get();
      
      if(!assertionsDisabled && (len < 0||len > 32))
      {
         throw new AssertionError();
      }
      
      this.hashes = new Digest[32];
      for(int i = 0; i < len; i++)
      {         
         this.hashes[i] = Digest.read(in);
      }
      
      for(int i = len; i < this.hashes.length; i++)
      {
         this.hashes[i] = Digest.EMPTY;         
      }
   }

   public PieceHash getKey()
   {
      return new PieceHash(this.hashes);
   }
   
   public final Digest getHash(int pos)
   {
      // Positions from 32 upward return null instead of throwing.
      return pos < this.hashes.length ? this.hashes[pos] : null;
   }
   
   public final byte countPresent()
   {
      int result = 0;
      
      for (Digest d : this.hashes)
      {
         if (!d.equals(Block.EMPTY.digest()))
         {
            result++;
         }
      }
      
      return (byte) result;
   }

   public final Digest[] getHashes()
   {
      return this.hashes;
   }
   
   public final byte getSize()
   {
      return (byte) this.hashes.length;
   }

   @Override
   public int hashCode()
   {
      int res = 0;
      
      for (Digest d : this.hashes)
      {
         // XOR ignores order while equals compares in order, but equal arrays still give equal
         // codes.
         res ^= d.hashCode();
      }
      
      return res;
   }

   @Override
   public boolean equals(Object obj)
   {
      PieceHashes other = (PieceHashes) obj;
      return ArrayUtils.equalArrays(this.hashes, other.hashes);
   }
   
   @Override
   public String toString()
   {
      return "Piece " + this.getKey();
   }
   
   public final void write(ByteBuffer out)
   {
      byte trail = 0;
      
      // count trailing empty hashes
      for (int i=this.hashes.length - 1; i>=0; i--)
      {
         // This compares by identity; the constructors put the shared Digest.EMPTY in every empty
         // tail slot.
         if (this.hashes[i] != Digest.EMPTY)
         {
            break;
         }
         
         trail++;
      }
      
      // With digests in slots 0 to 9 and slots 10 to 31 empty, trail is 22 and len is 10, so 10
      // digests follow the length byte.
      byte len = (byte) (32 - trail);
      
      if (!assertionsDisabled && (len < 0 || len > 32))
      {
         throw new AssertionError();
      }
      
      
      out.put(len);
      
      for (int i=0; i<len; i++)
      {
         this.hashes[i].write(out);
      }
      
      for (int i=len; i<this.hashes.length; i++)
      {
         if (!assertionsDisabled && this.hashes[i] != Digest.EMPTY)
         {
            throw new AssertionError();
         }
      }
   }


   public static PieceHashes read(ByteBuffer b)
   {
      return new PieceHashes(b);
   }

   public final byte[] compact(byte[] quorum)
   {
      // quorum must be sorted, so that every index below 32 comes before those at 32 or above.
      assert ((!assertionsDisabled) && (ArrayUtils.isSorted(quorum)));
      int removed = 0;

      for (byte i : quorum)
      {
         if ((i < 32) && (this.hashes[i].equals(Digest.EMPTY)))
         {
            removed++;
         }
      }

      if (removed == 0)
      {
         // With nothing to remove, the same array is returned rather than a new one.
         return quorum;
      }

      byte[] removals = new byte[quorum.length - removed];
      byte deleted = 0;

      int j = 0;

      // Indices of empty slots are skipped. The loop stops at the first index of 32 or more, and
      // the arraycopy keeps that index and every one after it. With quorum {1, 5, 40} and slot 5
      // empty, the result is {1, 40}.
      for (; j < quorum.length && quorum[j] < 32; j++)
      {
         if (!this.hashes[quorum[j]].equals(Digest.EMPTY))
         {
            removals[deleted++] = quorum[j];
         }
      }

      System.arraycopy(quorum, j, removals, deleted, removals.length - deleted);
      return removals;
   }
}
