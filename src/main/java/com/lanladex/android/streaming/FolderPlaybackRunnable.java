/*
 * Starts playback of a whole folder. It tears down any previous stream and player state, looks up
 * the parent key in the storage backend, collects its tracks into the service playlist, optionally
 * shuffles them and picks the starting index. It then creates the current FileStreamServer,
 * updates the notification and player activity, and starts the streaming thread. Every failure
 * path calls service.release and returns before anything is started, passing null for a non-folder
 * item or a missing file and an error string otherwise.
 */
package com.lanladex.android.streaming;

import android.util.Log;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.GlobalFlags;
import com.lanladex.android.R;

import app.error.FlaggedException;
import torrent.DownloadableTorrent;
import torrent.ItemKey;
import torrent.Torrent;
import torrent.TorrentSession;

import java.util.Collections;

final class FolderPlaybackRunnable implements Runnable {

	final MusicService service;

	final ItemKey parentKey;
	final ItemKey fileKey;
	final boolean shuffle;

	FolderPlaybackRunnable(MusicService musicService, ItemKey parentKey,
			ItemKey fileKey, boolean shuffle) {
		service = musicService;
		this.parentKey = parentKey;
		this.fileKey = fileKey;
		this.shuffle = shuffle;
	}

	@Override
	public final void run() {
		service.stopPreviousStream();

		service.clearPlayerState();
		service.clearPlaylist();
		service.activityVisible = false;

		// Emptied here so collectTracks starts from an empty list.
		service.playlist.clear();
		service.maxTracks = AppPreferences
		.getSongsRecursive(service);



		if (service.currentPlayer != null) {
			service.currentPlayer.stop();
		}
		if (service.nextPlayer != null) {
			service.nextPlayer.stop();
		}

		service.resetPlaybackState();
		try {
			Torrent item = service.lanladexService.getStorageBackend().lookup(
					parentKey);
			if (!(item instanceof TorrentSession)) {
				Log.w("lanladex.streaming.MusicService", "Item is no folder: " + parentKey
						+ ". releasing");
				service.release(null);
				return;
			}
			// Without a file key (a folder played from its menu) subfolders are taken too, as far as the setting allows.
			boolean acceptOnlyFirstLevel = fileKey == null;
			final TorrentSession folder = (TorrentSession) item;
			service.collectTracks(folder, shuffle, acceptOnlyFirstLevel);

			if (service.playlist.size() == 0) {
				service.release(service.getString(R.string.error_mediaplayer_nosongs));
				return;
			}
			// Shuffling happens before the start index is looked up, so filePlaying points at the
			// chosen file's new position; with no file key playback starts at index 0, whatever
			// track shuffling put there.
			if (shuffle) {
				// shuffle tracks
				Collections.shuffle(service.playlist);
			}

			if(fileKey == null) {
				service.filePlaying = 0;
			} else {
				Torrent currentFile = service.lanladexService.getStorageBackend().lookup(
						fileKey);
				// indexOf compares with equals, so the looked-up item must match one of the
				// collected entries; -1 means it is not in the playlist.
				service.filePlaying = service.playlist.indexOf(currentFile);
				if(service.filePlaying == -1) {
					// didn't find file in folder
					Log.w("lanladex.streaming.MusicService", "could not find file to play in folder. parentKey:" + parentKey + " fileKey:" + fileKey + ". releasing.");
					service.release(null);
					return;
				}
			}
			service.currentPlayer = new FileStreamServer(
					9868, service.filePlaying, true);

			if (GlobalFlags.debuggable) {
				String message = "playing " + service.playlist.size()
						+ " files. starting with: " + service.filePlaying;
				for (int i = 0; i < service.playlist.size(); i++) {
					final DownloadableTorrent file = service.playlist
							.get(i);
					String line = i + ": " + file.getName();
				}
			}
		} catch (FlaggedException e) {
			Log.e("lanladex.streaming.MusicService", "can not stream file. parentKey:"
					+ parentKey + " fileKey:" + fileKey + ". releasing.", e);
			service.release(service.getString(R.string.error_mediaplayer));
			return;
		} catch (InterruptedException e) {
			Log.e("lanladex.streaming.MusicService", "can not stream file. parentKey:"
					+ parentKey + " fileKey:" + fileKey + ". releasing.", e);
			service.release(service.getString(R.string.error_mediaplayer));
			return;
		}

		// Notification and activity are refreshed before the streaming thread starts, with
		// activityVisible turned back on in between.
		service.updateNotification();
		service.activityVisible = true;

		service.refreshPlayerActivity();

		service.startStreamingThread(service.currentPlayer);
	}

}
