/*
 * Supplies a fixed key to PieceReader: digest ignores the blocks and returns the key given at
 * construction, and no digest state is created.
 */
package app.cache3;

import app.block.Block;
import app.security.SymmetricKey;
import stream.transfer.DigestSource;
import stream.transfer.DigestState;

final class PieceAccess implements DigestSource
{
   final CacheEntry entry;
   private final SymmetricKey header;
   
   

   PieceAccess(CacheEntry e, SymmetricKey k)
   {
      entry = e;
      header = k;
   }

   @Override
   public final DigestState createState()
   {
      return null;
   }

   @Override
   public final SymmetricKey digest(Block[] res)
   {
      return this.header;
   }

}
