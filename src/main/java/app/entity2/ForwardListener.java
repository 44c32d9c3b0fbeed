/*
 * Forwards update and pending notices, with the notifying node, to OnceCallback.runOnce, so only
 * the first one assigns the folder and later ones do nothing. Ready notices are ignored, and a
 * ConnectionError from runOnce is not passed on.
 */
package app.entity2;

import app.clearance.ClearanceListener;
import errors.ConnectionError;

final class ForwardListener implements ClearanceListener {

   final OnceCallback callback;

   ForwardListener(final OnceCallback cb) {
      callback = cb;
   }

   @Override
   public final void onUpdate(final FileNode node, boolean remove) {
      try {
         callback.runOnce(node);
      } catch (final ConnectionError e) {
      }
   }

   @Override
   public final void onReady(final FileNode node) {

   }

   @Override
   public final void onPending(final FileNode node, final boolean update) {
      try {
         callback.runOnce(node);
      } catch (final ConnectionError e) {
      }
   }

}
