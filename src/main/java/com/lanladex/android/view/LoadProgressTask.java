package com.lanladex.android.view;

/**
 * Shows the current load progress of a full-screen view on the UI thread.
 */
final class LoadProgressTask implements Runnable {
   final LanladexFullScreenView view;

   LoadProgressTask(final LanladexFullScreenView view) {
      this.view = view;
   }

   @Override
   public final void run() {
      view.updateProgress();
   }
}
