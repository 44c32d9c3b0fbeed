/*
 * Sets up one track for a FileStreamServer. It resets the stream state, takes the playlist item at
 * the stream's file index and waits for the item to be ready. It then stops the old player thread,
 * attaches a new StreamServer and logger to the stream, and hands the stream to startPlaying. Only
 * the current stream updates the notification, and setup failures end the service only for the
 * current stream. Interrupts restore the thread's interrupted status and return quietly.
 */
package com.lanladex.android.streaming;

import android.util.Log;

import com.lanladex.android.GlobalFlags;
import com.lanladex.android.R;

import app.error.FlaggedException;
import torrent.DownloadableTorrent;

import java.io.IOException;

final class StartStreamingRunnable implements Runnable {

	final MusicService service;
	final FileStreamServer stream;

	StartStreamingRunnable(MusicService service, FileStreamServer currentPlayer) {
		this.service = service;
		this.stream = currentPlayer;
	}

	@Override
	public final void run() {
		service.resetStreamState();

		final DownloadableTorrent item = service.playlist
		.get(stream.getFileIndex());
		String message = "start streaming file " + stream.getFileIndex() + ": "
				+ item.getName() + " for player:" + stream;
		if (stream.isCurrent()) {
			service.updateNotification();
		}
		try {
			// Waits with a limit of 10000 for the item; a FlaggedException from here is only
			// logged by the outer catch.
			item.awaitReady(10000);
			try {
				service.stopPlayerThread(stream);

				StreamLogger logger = GlobalFlags.debuggable ?
						new StreamLogger(service,
								stream.isCurrent() ? "current"
										: "other") : null;
						// Serves the item on the stream's port with a size argument of 500 * 1024
						// = 512,000; the logger is null outside debuggable builds.
						final StreamServer streamServer = new StreamServer(
								stream.getPort(), item, 500 * 1024, logger,
								new MusicServiceErrorListener(
										this));
						stream.setLogger(logger);
						stream.setStreamServer(streamServer);
			} catch (IOException e) {
				Log.e("lanladex.streaming.MusicService",
						"could not start file server on port 9868", e);
				endOnSetupFailure();
				return;
			} catch (FlaggedException e) {
				Log.e("lanladex.streaming.MusicService",
						"could not start file server on port 9868", e);
				endOnSetupFailure();
				return;
			} catch (InterruptedException e) {
				// restore the interrupted status
				Thread.currentThread().interrupt();
				return;
			}

			final byte streamType = item.getType();
			// Any item type other than 2 throws a RuntimeException, which no catch here handles.
			if (streamType != 2) {
				throw new RuntimeException("can't handle filetype: "
						+ streamType);
			}

			service.startPlaying(stream);

			String doneMessage = "startStreaming() DONE. player:" + stream;
		} catch (FlaggedException e) {
			Log.e("lanladex.streaming.MusicService",
					"can not stream file. key:" + item.getInfoHash() + ". player:"
					+ stream, e);

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();

		}
	}

	/**
	 * As in startPlaying, a setup failure of the current track ends the service with an error; a
	 * prefetched track is set up again when it is played.
	 */
	private void endOnSetupFailure() {
		if (stream.isCurrent() && !stream.isReleased()) {
			service.release(service.getString(R.string.error_mediaplayer_setup));
		}
	}
};
