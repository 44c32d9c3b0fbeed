/*
 * Worker body for ThumbnailLoader: waits for the item, picks a loading path from its kind and
 * cache state, and reports each result through notifyResult. A RoofFile gets one fully decoded
 * image; other images may first get a thumbnail, marked as more to come, before the preview. In
 * every case, including a cancel before the run starts, SLIDESHOW_ELEMENT_READY is posted with the
 * loader at the end.
 */
package com.lanladex.android.view;

import android.graphics.drawable.BitmapDrawable;

import com.lanladex.android.AccessChecker;

import app.domain.DomainApplication;
import entity.FileRef;
import app.error.FlaggedException;
import app.event2.EventType;
import app.io.RemoteNode;
import app.io.RoofFile;
import app.item.PreviewItem;
import torrent.DownloadableTorrent;

import java.io.IOException;

final class ThumbnailLoaderTask implements Runnable {
    final ThumbnailLoader loader;

    ThumbnailLoaderTask(ThumbnailLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        FileRef ref = null;
        // A loader cancelled before its thread ran does no loading but still posts the ready
        // event.
        if (!loader.cancelled) {
            try {
                loader.item.awaitReady(0);
                if (loader.item instanceof DownloadableTorrent && loader.item.getType() == 0) {
                    DownloadableTorrent item = (DownloadableTorrent) loader.item;
                    if (item instanceof RoofFile) {
                        loader.checkCancelled();
                        BitmapDrawable bitmap = loader.decodeFullImage();
                        // A null bitmap here reports the load as finished with no image.
                        loader.notifyResult(bitmap, false);
                    } else if (AccessChecker.hasPreviewSource(item)) {
                        if (AccessChecker.isRemote(item)) {
                            // the thumbnail is streamed from the entry's pending (preview) ref
                            ref = new FileRef(((PreviewItem) ((RemoteNode) item).getNative()).getEntry().getPendingRef().getContent());
                        }
                        // A local item leaves ref null, so it counts as not cached and the
                        // thumbnail is fetched first.
                        boolean thumbnailInCache = ref != null && DomainApplication.getCache().getStore().contains(ref.getKey());
                        // show the thumbnail while the preview is still loading
                        if (!thumbnailInCache) {
                            loader.checkCancelled();
                            BitmapDrawable thumbnail = loader.requestThumbnail();
                            // true marks that the preview is still to come.
                            loader.notifyResult(thumbnail, true);
                        }
                        loader.checkCancelled();
                        BitmapDrawable previewImage = loader.getPreviewImage();
                        if (previewImage != null) {
                            loader.notifyResult(previewImage, false);
                        } else if (thumbnailInCache) {
                            // no preview, fall back to the cached thumbnail
                            loader.checkCancelled();
                            BitmapDrawable thumbnail = loader.requestThumbnail();
                            loader.notifyResult(thumbnail, false);
                        } else {
                            // previewImage is null here, so this ends the load with no image.
                            loader.notifyResult(previewImage, false);
                        }
                    } else {
                        // The key is the remote node's info; a local item passes null.
                        boolean previewInCache = DomainApplication.getCache().getStore().contains(
                                AccessChecker.isRemote(item)
                                        ? ((PreviewItem) ((RemoteNode) item).getNative()).getInfo()
                                        : null);
                        // show the thumbnail while the preview is still loading
                        if (!previewInCache) {
                            loader.checkCancelled();
                            BitmapDrawable thumbnail = loader.requestThumbnail();
                            loader.notifyResult(thumbnail, true);
                        }
                        loader.checkCancelled();
                        BitmapDrawable preview = loader.requestPreview();
                        // A null preview ends the load with no image.
                        loader.notifyResult(preview, false);
                    }
                } else {
                    // Items that are not type-0 DownloadableTorrents finish at once with no image.
                    loader.notifyResult(null, false);
                }
            } catch (FlaggedException e) {
                // Any failure is reported as a finished load with no image.
                loader.notifyResult(null, false);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Re-sets the interrupt flag before reporting that the load ended.
                loader.notifyResult(null, false);
            } catch (IOException e) {
                e.getCause();
                loader.notifyResult(null, false);
            } finally {
                // Posted in finally so the event follows any result or failure; start sets
                // callback before this thread runs.
                loader.callback.post(EventType.SLIDESHOW_ELEMENT_READY, loader);
            }
        } else {
            loader.callback.post(EventType.SLIDESHOW_ELEMENT_READY, loader);
        }
    }
}
