package com.lanladex.android.view;

/**
 * Wraps updateProgress so the call can be posted to a handler.
 */
final class FullScreenUpdateRunnable implements Runnable {

   final LanladexFullScreenView view;

   FullScreenUpdateRunnable(final LanladexFullScreenView view) {
      this.view = view;
   }

   @Override
   public final void run() {
      view.updateProgress();
   }
}
