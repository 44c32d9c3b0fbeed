/*
 * Copies the result of a delegate block read into the future held by a LookupListener. Success
 * completes it with the block, and failure fails it with the exception cast to IOException.
 */
package app.cache3;

import app.block.Block;
import async.Future2;
import async.FutureListener;

import java.io.IOException;

final class ResultCallback implements FutureListener
{
   final LookupListener owner;
   private final Future2<Block, IOException> future;
   
   

   ResultCallback(LookupListener lookupListener, Future2<Block, IOException> result)
   {
      this.owner = lookupListener;
      this.future = result;
   }
   
   @Override
   public final void onFailure(Exception exception)
   {
      this.future.fail((IOException) exception);
   }

   @Override
   public final void onSuccess(Object result)
   {
      Block downloaded = (Block) result;
      this.future.complete(downloaded);
   }
}
