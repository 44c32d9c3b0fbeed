/*
 * Runnable that calls refreshView on the full-screen view, so a refresh can be posted to a
 * handler.
 */
package com.lanladex.android.view;

final class ViewRefreshRunnable implements Runnable {

   final LanladexFullScreenView view;

   ViewRefreshRunnable(final LanladexFullScreenView view) {
      this.view = view;
   }

   @Override
   public final void run() {
      view.refreshView();
   }
}
