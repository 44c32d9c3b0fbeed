package com.lanladex.android.view;

/**
 * Redraws a full-screen view on the UI thread once its image arrived or its load ended.
 */
final class LoadFinishedTask implements Runnable {
   final LanladexFullScreenView view;

   LoadFinishedTask(final LanladexFullScreenView view) {
      this.view = view;
   }

   @Override
   public final void run() {
      view.refreshView();
   }
}
