/*
 * Loads the picture for one item on its own worker thread and reports progress and results to an
 * ImageLoadListener. The constructor builds the thread around a ThumbnailLoaderTask, start stores
 * the EventManager and runs it, and the task picks among decodeFullImage, requestThumbnail,
 * getPreviewImage and requestPreview, passing each result to notifyResult. Each full decode takes
 * two passes: computeSampleOptions reads only the bounds from one stream and picks a power-of-two
 * sample size, then a fresh stream is decoded at that size. cancel clears the listener, stops the
 * download, interrupts the worker and sets the flag that checkCancelled turns into
 * InterruptedException.
 */
package com.lanladex.android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Display;

import com.lanladex.android.AccessChecker;
import com.lanladex.roof.fileio.FileIOInputStream;

import download.RemoteFileInputStream;
import app.error.FlaggedException;
import app.event2.EventManager;
import filefilter.BlobElement;
import app.io.RemoteNode;
import app.io.RoofFile;
import app.io.RoofItem;
import app.item.FileContent;
import app.item.PreviewItem;
import app.status.DownloadStream;
import torrent.DownloadableTorrent;
import torrent.Torrent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the image of a slideshow element on a background thread.
 */
public final class ThumbnailLoader {
    final Torrent item;

    private final Context context;

    private final Display display;

    /**
     * Written by cancel on the caller's thread and read by the worker, hence volatile.
     */
    volatile boolean cancelled;

    EventManager callback;

    /**
     * Shared by all loaders: it starts at 2048 and only grows, to the larger side of the largest
     * display seen.
     */
    private static int maxDimension = 2048;

    private final Thread worker;

    /**
     * Read and cleared only under this object's lock; callbacks go through a copy taken under it.
     */
    ImageLoadListener loadListener;

    private long fileSize;

    public ThumbnailLoader(final Torrent item, Display display, ImageLoadListener loadListener,
                    long fileSize, Context context) {
        this.item = item;
        this.context = context;
        cancelled = false;
        this.display = display;
        this.loadListener = loadListener;
        this.fileSize = fileSize;
        worker = new Thread(new ThumbnailLoaderTask(this));
    }

    /**
     * Hands a result to the listener; a null image reports the load as finished.
     */
    final void notifyResult(BitmapDrawable image, boolean morePending) {
        ImageLoadListener listener;
        synchronized (this) {
            // The listener is copied under the lock and called outside it, so cancel can clear it
            // without waiting for a callback; a callback already running may still finish.
            listener = this.loadListener;
        }
        if (listener != null) {
            if (image == null) {
                // The flag arrives as the listener's second argument; the task passes true when it
                // will still deliver another result.
                listener.onLoadFinished(item, morePending);
            } else {
                listener.onBitmapReady(item, image);
            }
        }
    }

    /**
     * Downloads the file into the cache directory and decodes it scaled to the display;
     * returns null if decoding runs out of memory.
     * 
     * @throws IOException
     */
    final BitmapDrawable decodeFullImage() throws IOException {
        try {
            long count = 0L;
            item.awaitReady(0);
            // The item must be a RoofFile; ThumbnailLoaderTask calls this only for RoofFile items.
            RoofFile file = (RoofFile) item;
            InputStream downloadStream = file.getDownloader().openStream();
            File localFile = null;
            FileOutputStream fos = null;
            boolean downloaded = false;
            try {
                File cacheDir = context.getCacheDir();
                // a temporary file's prefix has at least three characters
                localFile = File.createTempFile("type" + item.getType(), null, cacheDir);
                fos = new FileOutputStream(localFile);
                byte[] buffer = new byte[FileIOInputStream.MAX_READ_SIZE];
                // Listeners see 0 before the first chunk, then the running total, e.g. two chunks
                // of n bytes give 0, n, 2n.
                reportProgress(0);
                int read;
                while ((read = downloadStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                    count += read;
                    reportProgress(count);
                    // Checked after each chunk, so a cancel stops the copy within one read and the
                    // finally block deletes the partial file.
                    checkCancelled();
                }
                fos.flush();
                downloaded = true;
            } finally {
                downloadStream.close();
                if (fos != null) {
                    fos.close();
                }
                if (!downloaded && localFile != null) {
                    localFile.delete();
                }
            }
            {
                // Opened twice because computeSampleOptions closes the first stream after reading
                // the bounds.
                FileInputStream fis = new FileInputStream(localFile);
                checkCancelled();
                BitmapFactory.Options opts = computeSampleOptions(fis);
                checkCancelled();
                FileInputStream fis2 = new FileInputStream(localFile);
                try {
                    return new BitmapDrawable(BitmapFactory.decodeStream(fis2, null, opts));
                } catch (OutOfMemoryError e) {
                } finally {
                    fis2.close();
                    // The temporary file is deleted after the decode, whether it succeeded or ran
                    // out of memory, in which case null is returned.
                    localFile.delete();
                }
            }
        } catch (FlaggedException e) {
            Log.e("photoshare.slideshowElement", "generateRoofPicture()", e);
        } catch (InterruptedException e) {
            // Re-sets the interrupt flag so later blocking calls on this worker also stop.
            Thread.currentThread().interrupt();
            String msg = "generateRoofPicture(), interrupted: " + item.getName();
        }
        return null;
    }

    final void checkCancelled() throws InterruptedException {
        // Lets a cancel leave through the same catch blocks as a thread interrupt.
        if (cancelled) {
            throw new InterruptedException();
        }
    }

    private void reportProgress(long count) {
        ImageLoadListener listener;
        synchronized (this) {
            listener = this.loadListener;
        }
        if (listener != null) {
            listener.onProgress(item, count);
        }
    }

    /**
     * Decodes the preview image of the item, or returns null when none can be shown.
     */
    final BitmapDrawable getPreviewImage() {
        try {
            item.awaitReady(0);
            // Only DownloadableTorrent items of type 0 (images) are decoded; everything else yields
            // null.
            if (!(item instanceof DownloadableTorrent && item.getType() == 0)) {
                return null;
            }
            DownloadableTorrent roofItem = (DownloadableTorrent) item;
            if (!AccessChecker.hasPreviewSource(roofItem)) {
                return null;
            }
            // The content is the remote node's preview source; a local item gives null.
            FileContent content = AccessChecker.isRemote(roofItem) ? ((PreviewItem) ((RemoteNode) roofItem).getNative())
                            .getPreviewSource() : null;
            InputStream stream = new RemoteFileInputStream(content, true);
            android.graphics.BitmapFactory.Options opts = computeSampleOptions(stream);
            // A second stream is needed because computeSampleOptions closed the first one.
            stream = new RemoteFileInputStream(content, true);
            try {
                return new BitmapDrawable(BitmapFactory.decodeStream(stream, null, opts));
            } catch (OutOfMemoryError e) {
                // On out of memory the item's download is cancelled and null is returned.
                AccessChecker.cancelDownload(item);
            } finally {
                stream.close();
            }
        } catch (FlaggedException e) {
        } catch (IOException e) {
        } catch (InterruptedException e) {
            // cancelled: the worker was interrupted
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /**
     * finds the best size to fill the window
     * 
     * @throws IOException
     */
    private android.graphics.BitmapFactory.Options computeSampleOptions(InputStream stream)
                    throws IOException {
        BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels.
        factoryOptions.inJustDecodeBounds = true;
        factoryOptions.inDither = false;
        factoryOptions.inPurgeable = true;

        try {
            BitmapFactory.decodeStream(stream, null, factoryOptions);
        } finally {
            // The stream is closed even on success, so callers must open a new one to decode.
            stream.close();
        }

        int width = display.getWidth();
        int height = display.getHeight();

        int largerDisplayDimension = Math.max(width, height);

        // Raised to the display's larger side when that exceeds it, e.g. a 1440x2560 display lifts
        // it from 2048 to 2560.
        maxDimension = largerDisplayDimension > maxDimension ? largerDisplayDimension
                        : maxDimension;

        int w = factoryOptions.outWidth;
        int h = factoryOptions.outHeight;
        int sampleSize = 1;

        // Together these always give the shorter display side to _displayWidth and the longer to
        // _displayHeight, whatever the orientation.
        int _displayWidth = getOrientation() == Configuration.ORIENTATION_PORTRAIT ? width : height;
        int _displayHeight = getOrientation() == Configuration.ORIENTATION_PORTRAIT ? height : width;

        // Halves while both halves still cover the display, or while a side exceeds maxDimension.
        // E.g. on 1080x1920 a 4000x3000 image: 1500 < 1920 but 4000 > 2048, so it halves to
        // 2000x1500 with sample 2; then 1000 < 1080 and both sides fit, so it stops at
        // inSampleSize 2.
        while ((w / 2 >= _displayWidth && h / 2 >= _displayHeight) || w > maxDimension
                        || h > maxDimension) {
            w /= 2;
            h /= 2;
            sampleSize <<= 1;
        }

        factoryOptions.inJustDecodeBounds = false;

        factoryOptions.inSampleSize = sampleSize;
        return factoryOptions;
    }

    private int getOrientation() {
        // 1 portrait, 2 landscape
        return display.getWidth() == display.getHeight() ? Configuration.ORIENTATION_SQUARE
                        : display.getWidth() < display.getHeight() ? Configuration.ORIENTATION_PORTRAIT
                                        : Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Synchronously done on calling thread!
     */
    final BitmapDrawable requestThumbnail() {
        try {
            item.awaitReady(0);
            // Only a thumbnail of kind 54 is used; without one, or if it comes back null, the
            // result is null.
            if (AccessChecker.hasThumbnail(item, (byte) 54)) {
                AccessChecker.loadThumbnail(item);
                BlobElement thumbnail = AccessChecker.getThumbnail(item, (byte) 54);
                if (thumbnail != null) {
                    return new BitmapDrawable(new ByteArrayInputStream(thumbnail.getData()));
                }
            }
        } catch (FlaggedException e) {
            Log.e("photoshare.slideshowElement", "requestThumbnail()", e);
        } catch (InterruptedException e) {
            String msg = "requestThumbnail(), interrupted: " + item.getName();
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /**
     * Synchronously done on calling thread!
     */
    final BitmapDrawable requestPreview() {
        try {
            item.awaitReady(0);
            // A non-readable item throws FlaggedException, which is caught below, logged, and
            // gives null.
            if (item.isReadable()) {
                // Readable items that are not type-0 DownloadableTorrents fall through to null.
                if (item instanceof DownloadableTorrent && item.getType() == 0) {
                    DownloadableTorrent roofItem = (DownloadableTorrent) item;
                    DownloadStream download = AccessChecker.openDownload(roofItem);
                    if (download == null) {
                        return null;
                    }
                    android.graphics.BitmapFactory.Options opts = computeSampleOptions(download
                                    .getStream());
                    // A second download is opened for the decode because computeSampleOptions
                    // closed the first stream.
                    download = AccessChecker.openDownload(roofItem);
                    if (download == null) {
                        return null;
                    }
                    InputStream stream = download.getStream();
                    try {
                        return new BitmapDrawable(BitmapFactory.decodeStream(stream, null, opts));
                    } catch (OutOfMemoryError e) {
                        Log.e("photoshare.slideshowElement", "OOM", e);
                        // On out of memory, a collection is requested and the download cancelled
                        // before null is returned.
                        System.gc();
                        AccessChecker.cancelDownload(item);
                    } finally {
                        stream.close();
                    }

                }
            } else {
                throw new FlaggedException();
            }
        } catch (FlaggedException e) {
            Log.e("photoshare.slideshowElement", "requestPreview()", e);
        } catch (IOException e) {
            Log.e("photoshare.slideshowElement", "requestPreview()", e);
        } catch (InterruptedException e) {
            // cancelled: the worker was interrupted
            Thread.currentThread().interrupt();
        }
        return null;
    }

    public final void cancel() {
        synchronized (this) {
            // Cleared first, so no notifyResult or reportProgress call that starts after this
            // reaches the listener.
            this.loadListener = null;
        }
        // Cancelling the download and interrupting the worker end blocked reads and waits; the
        // flag set last is seen at the next checkCancelled.
        AccessChecker.cancelDownload(item);
        if (worker != null) {
            worker.interrupt();
            String msg = "interrupting task for file: " + item.getName();
        }
        cancelled = true;
    }

    /**
     * The callback must be set before the thread starts because the task posts to it when done; a
     * second call to start throws IllegalThreadStateException.
     */
    public final void start(EventManager callback) {
        this.callback = callback;
        worker.start();
    }

    /** File type 1 is video (MediaViewActivity hands it on as video/*, 2 as audio/*). */
    public final boolean isVideo() {
        try {
            // A FlaggedException from getType counts as not video.
            return item.getType() == 1;
        } catch (FlaggedException e) {
            return false;
        }
    }

    public final boolean isPlayableVideo() {
        // Short-circuits, so only video items are cast to RoofItem.
        return isVideo() && ((RoofItem) item).getMediaInfo().isPlayable();
    }
}
