/*
 * Splits a stream into one piece of 32 blocks of 131072 bytes each, then hashes them into
 * PieceHashes. A one-element boolean array serves as a shared end-of-stream flag. It must be true
 * on entry and is set false once the stream returns -1, after which every remaining block is
 * Block.EMPTY.
 */
package app.piece;

import app.block.Block;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BlockReader
{
   protected PieceHashes pieces;
   protected Block[] blocks;
   private int totalBytes;

   
   
   public BlockReader(InputStream is, boolean[] eos) throws IOException
   {
      this.pieces = this.readPieces(is, eos);
   }


   private PieceHashes readPieces(InputStream is, boolean[] eos) throws IOException
   {
      assert eos[0];
      this.blocks = new Block[32];

      for (int i=0; i<this.blocks.length; i++)
      {
         try
         {
            // Once the flag is false, no further reads happen.
            this.blocks[i] = eos[0] ? this.readBlock(is, eos) : Block.EMPTY;
         }
         catch (EOFException e)
         {
            assert !eos[0];
            
            // An EOFException on the first block means the stream held no bytes, so it propagates.
            // On a later block, as when the stream held exactly 131072 bytes, the slot becomes
            // empty instead.
            if (i == 0)
            {
               // document must be empty
               throw e;
            }
            
            this.blocks[i] = Block.EMPTY;
         }
      }
      
      return new PieceHashes(this.blocks);
   }

   private Block readBlock(InputStream is, boolean[] eos) throws IOException
   {
      assert eos[0];
      // A new array is zero-filled, so a short final block keeps zeros after the bytes read, and
      // the Block always receives the full array.
      byte[] raw = new byte[131072];
      int offset = 0;

      while (offset < raw.length)
      {
         try
         {
            final int BYTES = raw.length - offset;
            final int read = is.read(raw, offset, BYTES);

            if (read == -1)
            {
               eos[0] = false;
               break;
            }

            offset += read;
         }
         catch(EOFException t)
         {
            throw new RuntimeException(t);
         }
      }
      
      this.totalBytes += offset;
      assert this.totalBytes <= 4194304L;

      if (offset == 0)
      {
         assert !eos[0];
         throw new EOFException();
      }

      // A block whose read bytes are all zero is stored as the shared Block.EMPTY.
      return isAllZero(raw, offset) ? Block.EMPTY : new Block(raw);
   }

   private static boolean isAllZero(byte[] input, int len)
   {
      for (int i = 0; i < len; i++)
      {
         if (input[i] != 0)
         {
            return false;
         }
      }

      return true;
   }

   
   public final PieceHashes getPieces()
   {
      return this.pieces;
   }
   
   public final Block[] getBlocks()
   {
      return this.blocks;
   }

   public final int getTotalBytes()
   {
      assert this.totalBytes <= 4194304L;
      return this.totalBytes;
   }
}
