/*
 * Pairs each position of a PieceSet with a short offset and a ShardId permission. The number of
 * pairs follows from the layout's piece count, so both the reading constructor and write must keep
 * the layout first and the pairs after it, in order. The key is the layout's regular piece hash.
 */
package app.piece;

import app.block.ShardId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sys.ArrayUtils;

import java.nio.ByteBuffer;

public class PieceTable
{
   private static final Logger log = LoggerFactory.getLogger(PieceTable.class);
   private PieceSet layout;
   private ShardId[] permissions;
   private short[] offsets;
   

   private PieceTable(ByteBuffer in)
   {
      byte version = in.get();
      assert (1 == version);
      this.layout = PieceSet.read(in);
      // The pair count is not stored separately; it comes from the layout just read.
      final int pieces = this.layout.getPieceCount();
      this.offsets = new short[pieces];
      this.permissions = new ShardId[pieces];
   
      for (int i = 0; i < pieces; i++)
      {
         this.offsets[i] = in.getShort();
         this.permissions[i] = ShardId.read(in);
      }
   }

   public final PieceHash getKey()
   {
      return this.layout.getPieceHashes().getKey();
   }

   public final PieceSet getLayout()
   {
      return this.layout;
   }
   
   public final ShardId getPermission(byte n)
   {
      return this.permissions[n];
   }

   public final short getOffset(byte n)
   {
      return this.offsets[n];
   }

   @Override
   public int hashCode()
   {
       return this.layout.hashCode();
   }

   @Override
   public boolean equals(Object obj)
   {
      PieceTable other = (PieceTable) obj;
      // Equality also compares permissions and offsets, while hashCode uses only the layout, so
      // equal tables still hash alike.
      return other.layout.equals(this.layout) && ArrayUtils.equalArrays(this.permissions, other.permissions) &&
              ArrayUtils.equalShorts(this.offsets, other.offsets);
   }
   
   @Override
   public String toString()
   {
      String result = this.layout.toString() + ", buckets";
      // At most 60 entries are printed, and longer tables end with " ...".
      final byte num = (byte) Math.min(60, this.permissions.length);
   
      for (byte i=0; i<num; i++)
      {
         result += ", " + this.layout.getHash(i) + "-" + this.permissions[i] + "-" + this.offsets[i];
      }
      
      if (this.permissions.length > num)
      {
         result += " ...";
      }
      
      return result;
   }


   public static PieceTable read(ByteBuffer in)
   {
      return new PieceTable(in);
   }

   public final void write(ByteBuffer out)
   {
      out.put((byte) 1);
      this.layout.write(out);
      final int end = this.layout.getPieceCount();
   
      for (int i = 0; i < end; i++)
      {
         out.putShort(this.offsets[i]);
         this.permissions[i].write(out);
      }
   }
}
