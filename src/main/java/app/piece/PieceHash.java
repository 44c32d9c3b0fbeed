/*
 * Identifies a piece by a 160-bit hash of its 32 block digests, or by a hash read directly from a
 * buffer. Ordering, equality, hashing and the partition key all come from the underlying Hash160,
 * so two instances act the same exactly when their hash bytes match.
 */
package app.piece;

import app.block.Digest;
import app.common.PartitionKeyed;
import codec.Digester;
import hashing.Hash160;

import java.nio.ByteBuffer;

public class PieceHash implements PartitionKeyed, Comparable
{
   // placeholder salt
   private static final byte[] salt = { 0, 0, 0, 0, 0 };
   private final Hash160 hash;
   
   
   
   @Override
   public int compareTo(Object obj)
   {
      PieceHash other = (PieceHash) obj;
      return this.hash.compareBytes(other.hash);
   }

   public PieceHash(Digest[] pieces)
   {
      this(salt, pieces);
   }

   private PieceHash(byte[] salt, Digest[] pieces)
   {
      // Exactly 32 digests are expected, one per block slot.
      assert pieces.length == 32;
      this.hash = buildHash(salt, pieces);
   }

   public PieceHash(ByteBuffer in)
   {
      this.hash = Hash160.read(in);
   }

   private static Hash160 buildHash(byte[] salt, Digest[] pieces)
   {
      // Each digest value is fed in array order after the salt, so the same digests in a different
      // order give a different hash.
      Digester md = new Digester(salt);

      try
      {
         for (Digest hash : pieces)
         {
            md.update(hash.getValue());
         }
   
         return md.digestKey();
      }
      finally
      {
         // The reset runs in a finally block, so the digester is cleared even when hashing throws.
         md.reset();
      }
   }

   public final Hash160 getHash()
   {
      return this.hash;
   }

   @Override
   public final short getPartitionKey()
   {
      return this.hash.getPartitionKey();
   }

   @Override
   public int hashCode()
   {
      return this.hash.hashCode();
   }

   @Override
   public boolean equals(Object obj)
   {
      PieceHash other = (PieceHash) obj;
      return other.hash.equals(this.hash);
   }


   public final void write(ByteBuffer out)
   {
      this.hash.writeTo(out);
   }

   public static PieceHash read(ByteBuffer in)
   {
      return new PieceHash(in);
   }
   
   @Override
   public String toString()
   {
      return this.hash.toString();
   }
}
