/*
 * Runnable that hides the gallery's navigation controls, so hiding can be posted to a handler.
 */
package com.lanladex.android.view;

final class NavHideRunnable implements Runnable {

   final LanladexGallery gallery;

   NavHideRunnable(final LanladexGallery gallery) {
      this.gallery = gallery;
   }

   @Override
   public final void run() {
      gallery.setNavVisibility(false);
   }
}
