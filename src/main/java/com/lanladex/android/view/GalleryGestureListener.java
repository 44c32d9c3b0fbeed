/*
 * Turns gallery gestures into gallery state. A scroll stores the horizontal offset, a double tap
 * is forwarded, and a confirmed single tap shows the navigation and schedules hideNavTask.
 */
package com.lanladex.android.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class GalleryGestureListener extends GestureDetector.SimpleOnGestureListener {

   final LanladexGallery gallery;

   GalleryGestureListener(final LanladexGallery gallery) {
      this.gallery = gallery;
   }

   @Override
   public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
      float scrollOffset = 0f;
      if (e1 != null && e2 != null) {
         // Start x minus current x, so dragging left gives a positive offset; the offset is 0 if
         // either event is missing.
         scrollOffset = e1.getX() - e2.getX();
      }
      gallery.scrollOffset = scrollOffset;
      return super.onScroll(e1, e2, distanceX, distanceY);
   }

   @Override
   public final boolean onDoubleTap(final MotionEvent e) {
      gallery.tapDoubleTap();
      return super.onDoubleTap(e);
   }

   @Override
   public final boolean onSingleTapConfirmed(final MotionEvent e) {
      // Without a handler the tap is not consumed and the navigation is not shown.
      if (gallery.getHandler() == null) {
         return false;
      } else {
         gallery.setNavVisibility(true);
         // Posts hideNavTask 3000 ms after the navigation is shown.
         gallery.getHandler().postDelayed(gallery.hideNavTask, 3000);
      }
      return true;
   }
}
