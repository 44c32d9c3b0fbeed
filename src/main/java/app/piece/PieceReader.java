/*
 * Reads one piece as BlockReader does, then asks the DigestSource for a key computed from the raw
 * blocks. Each block is encoded with that key and its slot index, and the piece hashes are
 * replaced by hashes of the encoded blocks.
 */
package app.piece;

import app.security.SymmetricKey;
import stream.transfer.DigestSource;

import java.io.IOException;
import java.io.InputStream;

public final class PieceReader extends BlockReader
{
   private SymmetricKey header;

   
   
   public PieceReader(InputStream source, boolean[] eos, DigestSource extractor) throws IOException
   {
      super(source, eos);
      final SymmetricKey key = this.header = extractor.digest(super.blocks);

      // encode blocks with the key and recompute hashes
      for (int i=0; i<super.blocks.length; i++)
      {
         super.blocks[i] = super.blocks[i].encode(key, i);         
      }
      
      super.pieces = new PieceHashes(super.blocks);
   }


   public final SymmetricKey getHeader()
   {
      return this.header;
   }
}
