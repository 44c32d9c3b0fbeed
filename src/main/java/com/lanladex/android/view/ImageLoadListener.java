/*
 * Callbacks ThumbnailLoader uses to report download progress, decoded images and the end of
 * loading.
 */
package com.lanladex.android.view;

import android.graphics.drawable.BitmapDrawable;

import torrent.Torrent;

public interface ImageLoadListener {
	void onBitmapReady(Torrent item, BitmapDrawable image);
	
	void onProgress(Torrent item, long downloadedBytes);
	
	void onLoadFinished(Torrent item, boolean ok);
}
