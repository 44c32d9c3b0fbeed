/*
 * Turns every update or pending notice on a node into a pending notice, always with true, for the
 * owning ChainedAction's folder and sends it to the wrapped listener. Ready notices are ignored.
 */
package app.entity2;

import app.clearance.ClearanceListener;

final class ChainedListener implements ClearanceListener {

   final ChainedAction action;
   private final ClearanceListener listener;

   ChainedListener(ChainedAction chainedAction, ClearanceListener clearanceListener) {
      action = chainedAction;
      listener = clearanceListener;
   }

   @Override
   public final void onReady(FileNode node) {
   }

   @Override
   public final void onUpdate(FileNode node, boolean remove) {
      listener.onPending(action.folder, true);
   }

   @Override
   public final void onPending(FileNode node, boolean pending) {
      listener.onPending(action.folder, true);
   }

}
