/*
 * Receives image-load callbacks for a full-screen view, writes the results into the view's fields
 * and posts UI updates. Each callback compares forItem by identity with view.mediaItem, so
 * callbacks for a previously shown item are ignored. A finished bitmap for such a stale item is
 * recycled.
 */
package com.lanladex.android.view;

import android.graphics.drawable.BitmapDrawable;

import com.lanladex.android.GlobalFlags;

import sys.Time;

import torrent.Torrent;

final class FullScreenLoadListener implements ImageLoadListener {

   final LanladexFullScreenView view;

   FullScreenLoadListener(final LanladexFullScreenView view) {
      this.view = view;
   }

   @Override
   public final void onBitmapReady(final Torrent forItem, final BitmapDrawable image) {
      if (forItem == view.mediaItem) {
         if (image != null) {
            view.drawable = image;
            view.postLoadFinished();
         }
      } else if (image != null) {
         image.getBitmap().recycle();
      }
   }

   @Override
   public final void onProgress(final Torrent forItem, final long loaded) {
      if (GlobalFlags.debuggable) {
         // Debug builds stamp the start time once, at the first progress callback.
         if (view.loadStartTime == 0) {
            view.loadStartTime = Time.millis();
         }
      }
      if (forItem == view.mediaItem) {
         view.bytesLoaded = loaded;
         // Progress is posted only when lastUpdateTime is more than 1000 ms old.
         if (view.lastUpdateTime + 1000 < Time.millis()) {
            view.postLoadProgress();
         }
      }
   }

   @Override
   public final void onLoadFinished(final Torrent forItem, final boolean hasFailed) {
      if (forItem == view.mediaItem) {
         // Loading stays true only when the load failed and no drawable arrived; a success sets it
         // to false.
         view.loading = view.drawable == null && hasFailed;
         view.postLoadFinished();
      }
   }
}
