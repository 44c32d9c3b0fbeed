package com.lanladex.android.view;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanladex.android.GlobalFlags;
import com.lanladex.android.R;
import com.lanladex.android.service.SlideshowLoader;

import app.error.FlaggedException;
import sys.Time;
import torrent.Torrent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Shows one media item full-screen as a zoomable image. load starts a ThumbnailLoader, with a
 * memory budget taken from the device's memory class, on the slideshow loader's queue. Load
 * progress and completion reach the view through FullScreenLoadListener, and the view posts them
 * to its Handler. refreshView picks one of three displays: loading with a progress bar, a "Cannot
 * display" message once loading has ended without an image, or the image itself. release cancels
 * the loader, drops pending posts and recycles the bitmap.
 */
public class LanladexFullScreenView extends RelativeLayout {

  private final ImageLoadListener loadListener = new FullScreenLoadListener(this);

  Torrent mediaItem;

  /**
   * Volatile because the loader can set it from another thread, before the posted refresh reads it
   * on the handler's thread.
   */
  volatile BitmapDrawable drawable;
  private ThumbnailLoader imageLoader;

  long bytesLoaded;
  long lastUpdateTime;
  long loadStartTime;

  final Handler handler = new Handler();
  boolean loading = true;

  public LanladexFullScreenView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  // Shows the current progress and remembers when it was last shown
  final void updateProgress() {
    ((ProgressBar) findViewById(R.id.waiting_progress)).setProgress(getProgressPercentage());
    // Loading text is refreshed with progress only in debuggable builds, since it carries a
    // transfer rate there.
    if (GlobalFlags.debuggable) {
      ((TextView) findViewById(R.id.waiting_text)).setText(getLoadingText());
    }
    lastUpdateTime = Time.millis();
  }

  final void postLoadProgress() {
    handler.post(new FullScreenUpdateRunnable(this));
  }

  final void postLoadFinished() {
    handler.post(new ViewRefreshRunnable(this));
  }

  final int getProgressPercentage() {
    try {
      long amountToLoad = mediaItem.getSize();
      // For example, 512 bytes of 2048 gives 25. An unknown size of 0 or less reports 100 once any
      // byte has arrived, else 0; a FlaggedException from getSize reports 0.
      if (amountToLoad <= 0) return bytesLoaded > 0 ? 100 : 0;
      else return (int) (bytesLoaded * 100 / amountToLoad);
    } catch (FlaggedException ignored) {
      return 0;
    }
  }

  final String getLoadingText() {
    String loadingText = "Loading " + mediaItem.getName();
    if (GlobalFlags.debuggable) {
      int secondsSinceStart = (int) ((Time.millis() - loadStartTime) / 1000);
      int kilobytesLoaded = (int) (bytesLoaded / 1024);
      // The rate is whole KiB per whole second: 3000 KiB after 6 seconds shows " 500 kb/s". It is
      // skipped during the first second to avoid dividing by zero.
      if (secondsSinceStart > 0) {
        loadingText += " " + kilobytesLoaded / secondsSinceStart + " kb/s";
      }
    }
    return loadingText;
  }

  final void refreshView() {
    ImageViewTouch imageView = findViewById(R.id.full_screen_image);
    ProgressBar progressBar = findViewById(R.id.waiting_progress);
    TextView loadingText = findViewById(R.id.waiting_text);
    // Drawable null while loading shows progress. Drawable null after loading has ended shows the
    // failure text. Any drawable is displayed.
    if (drawable == null && loading) {
      loadingText.setText(getLoadingText());
      loadingText.setVisibility(VISIBLE);
      progressBar.setVisibility(VISIBLE);
      progressBar.setProgress(getProgressPercentage());
      imageView.setVisibility(GONE);
    }
    else if (drawable == null && !loading) {
      loadingText.setVisibility(VISIBLE);
      loadingText.setText("Cannot display " + mediaItem.getDisplayName());
      progressBar.setVisibility(INVISIBLE);
      imageView.setVisibility(GONE);
    }
    else {
      imageView.setImageDrawable(drawable);
      imageView.setMinZoom(1f);
      imageView.setFitToScreen(true);
      imageView.setLayoutWithoutChange(true);
      loadingText.setVisibility(GONE);
      progressBar.setVisibility(GONE);
      imageView.setVisibility(VISIBLE);
    }
  }

  public final void release() {
    if (imageLoader != null) {
      imageLoader.cancel();
      imageLoader = null;
    }
    // A null token removes every pending callback and message, so no posted progress or refresh
    // runs after release.
    handler.removeCallbacksAndMessages(null);
    mediaItem = null;
    if (drawable != null) {
      // The bitmap is recycled before the image view lets go of the drawable, freeing its memory
      // without waiting for garbage collection.
      if (drawable.getBitmap() != null) drawable.getBitmap().recycle();
      drawable = null;
      ImageViewTouch imageView = findViewById(R.id.full_screen_image);
      imageView.setImageDrawable(null);
    }
  }

  public final void load(Torrent mediaItem, SlideshowLoader slideLoader) {
    // Loading the item already shown is a no-op, so repeated calls don't restart the load.
    if (mediaItem == null || mediaItem.equals(this.mediaItem)) return;
    this.mediaItem = mediaItem;
    loading = true;
    bytesLoaded = 0;
    drawable = null;
    Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    int memoryClass = ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    // The memory class is in megabytes and is converted to bytes: 64 becomes 67108864. The
    // multiplication uses a long literal, so it cannot overflow int.
    imageLoader = new ThumbnailLoader(mediaItem, display, loadListener, memoryClass * 1024 * 1024L, getContext());
    slideLoader.enqueue(imageLoader);
    // Shows the loading state at once, before any progress arrives.
    refreshView();
  }

  public final void disableScroll() {
    ImageViewTouch iv = findViewById(R.id.full_screen_image);
    if (iv != null) {
      iv.setScrollEnabled(false);
    }
  }

  public Torrent getItem() {
    return mediaItem;
  }

  public View getView() {
    return this;
  }
}
