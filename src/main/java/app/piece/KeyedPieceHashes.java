/*
 * A PieceHashes variant whose key is a fixed hash decoded from a hex constant rather than computed
 * from the digests; PieceHashes.EMPTY uses it.
 */
package app.piece;

import app.block.Block;
import app.codec2.Formats;

import java.nio.ByteBuffer;

final class KeyedPieceHashes extends PieceHashes
{
   private final PieceHash key;
   
   KeyedPieceHashes(Block[] bodies)
   {
      super(bodies);
      this.key =
            new PieceHash(ByteBuffer.wrap(Formats.hexToBytes("612EC54C08FA74294CB3C4E4D55A029CE4ADF405")));   
   }

   @Override
   public final PieceHash getKey()
   {
      return this.key;
   }
}
