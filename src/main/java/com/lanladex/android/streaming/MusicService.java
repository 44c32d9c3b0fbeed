/*
 * Plays a playlist of torrent files in the background through two streaming holders: currentPlayer
 * plays track filePlaying from a local file server on port 9868 or 9869, and nextPlayer is built
 * on the other port once the current buffer reaches bufferThreshold. Track changes go through
 * preparePlayer, which promotes nextPlayer when it already holds the wanted track. onPrepared then
 * requests audio focus, shows the foreground notification and starts playback. A timeout thread
 * stored on each holder watches its preparation until the player is ready or replaced. release
 * tears everything down and stops the service, and clearPlayerState lets a new folder play.
 */
package com.lanladex.android.streaming;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.MediaController;
import android.widget.RemoteViews;

import com.lanladex.android.R;
import com.lanladex.android.service.LanladexService;

import app.browser.NameComparator;
import app.error.FlaggedException;
import app.sort.SortUtils;
import torrent.DownloadableTorrent;
import torrent.ItemKey;
import torrent.Torrent;
import torrent.TorrentSession;


import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicService extends Service implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

	/**
	 * Static so that isServiceRunning answers without a bound instance; onCreate sets it and
	 * onDestroy clears it.
	 */
	private static boolean serviceRunning = false;

	protected boolean paused;

	/**
	 * Set true by startStreaming before the folder thread starts, and read through isPreparing.
	 */
	private volatile boolean preparing = false;

	/**
	 * Tracks in play order; filePlaying indexes into this list, and -1 means no track is selected.
	 */
	final List<DownloadableTorrent> playlist = new ArrayList<DownloadableTorrent>();

	AudioManager audioManager;

	private AudioManager.OnAudioFocusChangeListener audioFocusListener;

	/** Wifi lock holder. */
	private WifiManager.WifiLock wifiLock;

	/** Wake lock holder. */
	private PowerManager.WakeLock wakeLock = null;

	/* package */volatile FileStreamServer currentPlayer;

	/* package */volatile FileStreamServer nextPlayer;

	/* package */String lastError;

	/* package */volatile int filePlaying = -1;

	private BgAudioPlayerActivity playerActivity;

	/* package */boolean playerRunning;

	/* package */LanladexService lanladexService;

	private BroadcastReceiver nextReceiver;

	private BroadcastReceiver previousReceiver;

	private BroadcastReceiver pauseReceiver;

	private BroadcastReceiver playPauseReceiver;

	private BroadcastReceiver stopReceiver;

	private BroadcastReceiver playReceiver;

	/**
	 * Only while this is set does refreshPlayerActivity rebuild the activity's adapter.
	 */
	volatile boolean activityVisible;

	RemoteViews notificationViews;

	Notification notification = null;

	NotificationManager notificationManager;

	/**
	 * Last buffering percentage reported by the current player only; getBufferPercentage returns
	 * it only while a current media player exists.
	 */
	int bufferPercent;

	/**
	 * Percentage of the current track that must be buffered before onBufferingUpdate creates
	 * nextPlayer; set by updateBufferThreshold.
	 */
	int bufferThreshold;

	/**
	 * Non-null while registered, which keeps registerMediaButtonReceiver from registering twice
	 * and tells release to unregister.
	 */
	ComponentName mediaButtonReceiver;

	/**
	 * Set by release. Once set, onPrepared releases every player that reports ready instead of
	 * starting it.
	 */
	volatile boolean released;

	/**
	 * Cap on tracks gathered by a recursive collectTracks; zero or less turns the cap off and also
	 * means no subfolders are visited.
	 */
	int maxTracks;

	/**
	 * Stops the file server of the given player and detaches it.
	 */
	static void releaseFileServer(FileStreamServer player) {
		if (player != null && player.getServer() != null) {
			player.getServer().stop();
			// The closed socket keeps its port until the accept thread has left accept(), so a new
			// server on that port (the next track's, on 9868) waits for it.
			stopThread(player.getServer().serverThread);
			String message = "fileServer released for port: " + player.getServer().getPort();
			// Detaching the server makes a second call for the same holder do nothing.
			player.setServer(null);
		}
	}

	/**
	 * Maps an AudioManager focus code to its constant name for log text; 1 is shared by gain and
	 * request-granted, and any other code becomes its decimal text, e.g. 7 gives "7".
	 */
	static String audioFocusToString(int focusChange) {
		String name;
		switch (focusChange) {
		case -3:
			name = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
			break;
		case -2:
			name = "AUDIOFOCUS_LOSS_TRANSIENT";
			break;
		case -1:
			name = "AUDIOFOCUS_LOSS";
			break;
		case 0:
			name = "AUDIOFOCUS_REQUEST_FAILED";
			break;
		case 1:
			name = "AUDIOFOCUS_GAIN / AUDIOFOCUS_REQUEST_GRANTED";
			break;
		case 2:
			name = "AUDIOFOCUS_GAIN_TRANSIENT";
			break;
		case 3:
			name = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
			break;
		default:
			name = "" + focusChange;
			break;
		}
		return name;
	}

	/**
	 * Creates a new media player for the given holder, starts preparing it asynchronously and
	 * starts a timeout thread watching the preparation.
	 */
	void startPlaying(FileStreamServer player) {
		if (player != null) {
			// A media player left on the holder is released before a new one replaces it.
			if (player.getPlayer() != null) {
				player.getPlayer().release();
			}
			try {
				// The holder's own lock is the one the position, seek, pause and start calls take,
				// so they never see the holder half set up.
				synchronized (player) {
					StreamingMediaPlayer mediaPlayer = new StreamingMediaPlayer(player.getStreamId(),
							player.getIndex());
					mediaPlayer.setOnErrorListener(this);
					mediaPlayer.setOnInfoListener(this);
					mediaPlayer.setOnPreparedListener(this);
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setScreenOnWhilePlaying(false);
					mediaPlayer.setOnBufferingUpdateListener(this);
					mediaPlayer.prepareAsync();
					player.setPlayer(mediaPlayer);
					// The holder's earlier timeout thread is interrupted and joined before the new
					// one is stored, so only the new thread stays attached.
					stopThread(player.getThread());
					StreamingMediaPlayer preparingPlayer = player.getPlayer();
					Thread timeoutThread = new Thread(new PlaybackTimeoutRunnable(this, preparingPlayer, player),
							"MusicPlayer TimeoutThread");
					timeoutThread.setDaemon(true);
					timeoutThread.start();
					player.setThread(timeoutThread);
				}
				String message = "startPlaying() DONE, waiting for onPrepared(). PlayerHolder " + player;
			} catch (Exception e) {
				// A setup failure on the current track ends the whole session with an error; a
				// failure on nextPlayer only drops the prefetch, and preparePlayer later builds a
				// fresh current holder for that track.
				if (player == currentPlayer) {
					Log.e("lanladex.streaming.MusicService",
							"Error setting up current media player. releasing", e);
					release(getString(R.string.error_mediaplayer_setup));
				} else {
					if (player == nextPlayer) {
						Log.w("lanladex.streaming.MusicService", "Error setting up next MediaPlayer.", e);
						nextPlayer = null;
					} else {
						Log.w("lanladex.streaming.MusicService", "Error setting up other MediaPlayer.", e);
					}
					player.release();
				}
			}
		}
	}

	/**
	 * Registers once until release clears the field.
	 */
	void registerMediaButtonReceiver() {
		if (mediaButtonReceiver == null) {
			mediaButtonReceiver = new ComponentName(getPackageName(),
					MusicIntentReceiver.class.getName());
			audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
		}
	}

	/**
	 * Sets the buffer percentage from which the next track is prepared, depending on the
	 * connection type.
	 */
	void updateBufferThreshold() {
		// Network type 1 prepares the next track once 10% of the current one is buffered; type 0
		// and any other value wait for 100%.
		switch (LanladexService.getNetworkType()) {
		case 0:
			bufferThreshold = 100;
			break;
		case 1:
			bufferThreshold = 10;
			break;
		default:
			bufferThreshold = 100;
			break;
		}
	}

	/**
	 * @return true if the item is a file with an extension other than m3u or wma
	 */
	public static boolean isPlayable(Torrent item) throws FlaggedException {
		// Only type 2 items qualify; a name without a dot, e.g. "track", is not playable, and
		// "song.MP3" is, because the extension check ignores case.
		if (item instanceof DownloadableTorrent && item.getType() == 2) {
			String name = item.getName();
			int lastIndexOf = name.lastIndexOf(".");
			if (lastIndexOf != -1) {
				String extension = name.substring(lastIndexOf + 1);
				if (!"m3u".equalsIgnoreCase(extension) && !"wma".equalsIgnoreCase(extension)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Shuffles in place: position i swaps with a random index in [i, length), so for length 3
	 * index 0 picks from 0..2, index 1 from 1..2, and the last swaps with itself.
	 */
	private static void shuffle(Torrent[] items) {
		int length = items.length;
		Random random = new Random();
		random.nextInt();
		for (int i = 0; i < length; i++) {
			int swapIndex = random.nextInt(length - i) + i;
			Torrent item = items[i];
			items[i] = items[swapIndex];
			items[swapIndex] = item;
		}
	}

	/**
	 * Adds the playable files of the folder to the playlist, sorted by name unless randomOrder is
	 * set. With recursive and a positive maxTracks, subfolders are visited too until maxTracks
	 * tracks are collected.
	 */
	void collectTracks(TorrentSession folder, boolean randomOrder, boolean recursive)
			throws FlaggedException, InterruptedException {
		// On a recursive call with the cap already reached, the folder is skipped; a non-recursive
		// call always loads its folder.
		if (!recursive || maxTracks <= 0 || playlist.size() < maxTracks) {
			folder.loadChildren(5000);
			Torrent[] files = folder.listChildren(false, new byte[] { 18 });
			if (!randomOrder) {
				List<DownloadableTorrent> tracks = new ArrayList<DownloadableTorrent>();
				for (Torrent item : files) {
					// awaitReady runs before isPlayable reads the item's type and name.
					item.awaitReady(5000);
					if (isPlayable(item)) {
						tracks.add((DownloadableTorrent) item);
					}
				}
				// Sorting happens only in ordered mode; random mode keeps the listing order of the
				// files and shuffles only the subfolder order below.
				SortUtils.sortSafely(tracks, new NameComparator());
				for (DownloadableTorrent track : tracks) {
					playlist.add(track);
					// The cap is checked after every add, so the playlist stops at exactly
					// maxTracks; e.g. with maxTracks 50 and 48 tracks collected, a folder of 5
					// adds two and returns.
					if (recursive && maxTracks > 0 && playlist.size() >= maxTracks) {
						return;
					}
				}
			} else {
				for (Torrent item : files) {
					item.awaitReady(5000);
					if (isPlayable(item)) {
						playlist.add((DownloadableTorrent) item);
						if (recursive && maxTracks > 0 && playlist.size() >= maxTracks) {
							return;
						}
					}
				}
			}
			// Subfolders are visited depth first after this folder's own files, and each recursive
			// call rechecks the cap on entry.
			if (recursive && maxTracks > 0) {
				Torrent[] children = folder.listChildren(false, new byte[] { 15 });
				if (randomOrder) {
					shuffle(children);
				}
				for (Torrent child : children) {
					if (child instanceof TorrentSession) {
						collectTracks((TorrentSession) child, randomOrder, recursive);
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean canPause() {
		// All three controls are offered only while playerRunning is set, which onPrepared sets
		// after starting playback and track changes and release clear.
		return playerRunning;
	}

	/** {@inheritDoc} */
	@Override
	public boolean canSeekBackward() {
		return playerRunning;
	}

	/** {@inheritDoc} */
	@Override
	public boolean canSeekForward() {
		return playerRunning;
	}

	/**
	 * The lock is not reference counted, so a single release frees it however often it was
	 * acquired; isHeld skips a redundant acquire.
	 */
	private void acquireWifiLock() {
		if (wifiLock == null) {
			this.wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
			wifiLock.setReferenceCounted(false);
		}
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}

	private void releaseWifiLock() {
		if (this.wifiLock != null && this.wifiLock.isHeld()) {
			this.wifiLock.release();
		}
		// Nulled so the next acquire creates a fresh lock.
		wifiLock = null;
	}

	private void clearPlayerActivity(String error) {
		if (playerActivity != null) {
			playerActivity.showMessage(error);
			playerActivity = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getAudioSessionId() {
		return 1;
	}

	/** {@inheritDoc} */
	@Override
	public int getBufferPercentage() {
		return currentPlayer != null && currentPlayer.getPlayer() != null ? bufferPercent : 0;
	}

	public final int getFilePlaying() {
		return filePlaying;
	}

	/** {@inheritDoc} */
	@Override
	public int getCurrentPosition() {
		int position = 0;
		// Returns 0 until playback has started; reading under the holder's lock keeps it from
		// racing a setup or seek on the same holder.
		if (playerRunning) {
			if (currentPlayer.getPlayer() != null) {
				synchronized (currentPlayer) {
					position = currentPlayer.getPlayer().getCurrentPosition();
				}
			}
		}
		return position;
	}

	/** {@inheritDoc} */
	@Override
	public int getDuration() {
		int duration = 0;
		if (playerRunning) {
			if (currentPlayer.getPlayer() != null) {
				synchronized (currentPlayer) {
					duration = currentPlayer.getPlayer().getDuration();
				}
			}
		}
		return duration;
	}

	public final DownloadableTorrent getTrack(int i) {
		return playlist.get(i);
	}

	public final int getTrackCount() {
		return playlist.size();
	}

	/** @return the lastError */
	protected final String getLastError() {
		return lastError;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPlaying() {
		boolean playing = false;
		if (playerRunning) {
			if (currentPlayer.getPlayer() != null) {
				synchronized (currentPlayer) {
					playing = currentPlayer.getPlayer().isPlaying();
				}
			}
		}
		return playing;
	}

	/**
	 * True when there is no current media player; otherwise reports whether the current player is
	 * still preparing.
	 */
	public final boolean isPrepared() {
		return currentPlayer == null || currentPlayer.getPlayer() == null ? true : currentPlayer
				.getPlayer().isPreparing();
	}

	public final boolean isReleased() {
		return released;
	}

	/**
	 * Synchronized with playTrack, playPrevious and onPrepared so track changes and the start of
	 * playback do not interleave; the current timeout thread is stopped before the index advances.
	 */
	public synchronized final void playNext() {
		String message = "next() filePlaying (before increment): " + filePlaying;
		if (hasNext()) {
			playerRunning = false;
			stopPlayerThread(currentPlayer);
			filePlaying++;
			preparePlayer();
		}
	}

	public final boolean hasNext() {
		// E.g. with 3 tracks, filePlaying 1 has a next track (2 < 3) and filePlaying 2 does not.
		return filePlaying + 1 < playlist.size();
	}

	public final boolean hasPrevious() {
		return filePlaying > 0;
	}

	private void notifyPlayerIfRunning() {
		// Tells the activity a track is running; setPlayerActivity also calls this so an activity
		// that attaches later catches up.
		if (this.playerActivity != null && playerRunning) {
			String message = "notifyIfRunning, playerActivity: " + playerActivity.hashCode()
					+ " playerRunning:" + playerRunning;
			playerActivity.onPlaybackCompletion();
		}
	}

	/**
	 * Refresh the PlayerActivity to react to a changed playlist etc
	 */
	final void refreshPlayerActivity() {
		if (activityVisible && playerActivity != null) {
			playerActivity.createAdapter();
		}
	}

	/** {@inheritDoc} */
	@Override
	public IBinder onBind(Intent bindIntent) {
		// Starting the service as well keeps it alive after the last unbind, until release calls
		// stopSelf.
		startService(bindIntent);
		// audioManager is first set here; registerMediaButtonReceiver, onPrepared and release rely
		// on it.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Each receiver is registered only while its field is null, so repeated binds add no
		// duplicates; release unregisters them and nulls the fields.
		if (nextReceiver == null) {
			nextReceiver = new StopActionReceiver(this);
			registerReceiver(nextReceiver, new IntentFilter("lanladex.MusicService.next"));
		}
		if (previousReceiver == null) {
			previousReceiver = new NextActionReceiver(this);
			registerReceiver(previousReceiver, new IntentFilter("lanladex.MusicService.previous"));
		}
		if (pauseReceiver == null) {
			pauseReceiver = new PauseActionReceiver(this);
			registerReceiver(pauseReceiver, new IntentFilter("lanladex.MusicService.pause"));
		}
		if (playPauseReceiver == null) {
			playPauseReceiver = new PlayPauseActionReceiver(this);
			registerReceiver(playPauseReceiver, new IntentFilter("lanladex.MusicService.playpause"));
		}
		if (playReceiver == null) {
			playReceiver = new PlayActionReceiver(this);
			registerReceiver(playReceiver, new IntentFilter("lanladex.MusicService.play"));
		}
		if (stopReceiver == null) {
			stopReceiver = new SkipActionReceiver(this);
			registerReceiver(stopReceiver, new IntentFilter("lanladex.MusicService.stop"));
		}
		// Acquired on every bind and released only in release.
		setWakeLock(true);
		return new StreamingBinder(this);
	}

	/** {@inheritDoc} called by both currentPlayer and the nextPlayer */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Updates from nextPlayer are ignored, so bufferPercent reflects the current track only.
		if (mp == currentPlayer.getPlayer()) {
			bufferPercent = percent;
			// The prefetch starts once the threshold is reached, a next track exists and no
			// nextPlayer is set; e.g. with threshold 10, filePlaying 2 of 5 tracks and percent 12,
			// a holder for track 3 is created.
			if (percent >= bufferThreshold && filePlaying + 1 < playlist.size() && nextPlayer == null) {
				// the next player uses the port the current player does not use
				int port = currentPlayer.getStreamId() == 9868 ? 9869 : 9868;
				nextPlayer = new FileStreamServer(port, filePlaying + 1, false);
				String messag2 = "Setting up NEXT MediaPlayer: " + nextPlayer + " buffer:" + bufferPercent + " connectionType:" + LanladexService.getNetworkType();
				startStreamingThread(nextPlayer);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void setWakeLock(boolean bool) {
		// Uses a partial wake lock that is not reference counted, so one release undoes the
		// acquires from any number of binds; the field is nulled so the next bind creates a new
		// lock.
		if (bool) {
			if (wakeLock == null) {
				wakeLock = ((PowerManager) getApplicationContext().getSystemService(POWER_SERVICE))
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MediaPlayer.class.getName());
				wakeLock.setReferenceCounted(false);
			}
			wakeLock.acquire();
		} else {
			if (wakeLock != null) {
				wakeLock.release();
			}
			wakeLock = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Stops the current timeout thread and shows buffering before moving on; after the last
		// track the whole service is released with no error message.
		stopPlayerThread(currentPlayer);
		if (playerActivity != null) {
			playerActivity.showBuffering();
		}
		if (hasNext()) {
			playNext();
		} else {
			release(null);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs release even if it already ran; the receiver fields are null by then, so nothing is
		// unregistered twice.
		release(null);
		serviceRunning = false;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
		serviceRunning = true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Only an error on the current player ends the session; a failing prefetch or stale player
		// is just released. Returning true tells MediaPlayer the error is handled, so onCompletion
		// is not also called.
		if (mp == currentPlayer.getPlayer()) {
			String message = "player error: what:" + what + " extra:" + extra;
			Log.w("lanladex.streaming.MusicService", message);
			// handleError is skipped once released, so an error arriving after release shows
			// nothing new.
			if (playerActivity != null && !released) {
				playerActivity.handleError(extra);
			}
			release(null);
		} else {
			((StreamingMediaPlayer) mp).release();
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra) {
		boolean result = false;
		// Handled only for the current player with an activity attached; otherwise the result
		// stays false.
		if (playerActivity != null && player == currentPlayer.getPlayer()) {
			StringBuilder message = new StringBuilder("Info: what:");
			switch (what) {
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				message.append("MEDIA_INFO_BAD_INTERLEAVING");
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				message.append("MEDIA_INFO_BUFFERING_START");
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				message.append("MEDIA_INFO_BUFFERING_END");
				break;
			case 703:
				message.append("MEDIA_INFO_NETWORK_BANDWIDTH");
				break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				message.append("MEDIA_INFO_METADATA_UPDATE");
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				message.append("MEDIA_INFO_NOT_SEEKABLE");
				break;
			case MediaPlayer.MEDIA_INFO_UNKNOWN:
				message.append("MEDIA_INFO_UNKNOWN");
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				message.append("MEDIA_INFO_VIDEO_RENDERING_START");
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				message.append("MEDIA_INFO_VIDEO_TRACK_LAGGING");
				break;
			default:
				// Codes from MEDIA_INFO_TIMED_TEXT_ERROR up to 998 are labelled as timed-text
				// errors along with the code.
				if (what >= MediaPlayer.MEDIA_INFO_TIMED_TEXT_ERROR && what < 999) {
					message.append("MEDIA_INFO_TIMED_TEXT_ERROR:").append(what);
				} else {
					message.append("unknown info:").append(what);
				}
			}
			message.append(" extra:").append(extra).toString();
			result = playerActivity.handleInfo(what);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		// Also called directly by preparePlayer when a promoted nextPlayer has already prepared.
		if (!released) {
			if (mp == currentPlayer.getPlayer()) {
				// A current media player whose id does not equal filePlaying throws instead of
				// playing the wrong track.
				int playerIndex = ((StreamingMediaPlayer) mp).getStreamId();
				if (playerIndex == filePlaying) {
					String message = "onPrepared() for current currentPlayer " + currentPlayer;
					// Preparation has finished, so the timeout thread watching it is stopped.
					stopPlayerThread(currentPlayer);
					String message2;
					// Created once and reused so that release abandons focus with the same
					// listener that requested it.
					if (audioFocusListener == null) {
						audioFocusListener = new AudioFocusListener(this);
					}
					int result = audioManager.requestAudioFocus(audioFocusListener,
							AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
					message2 = "requesting audiofocus, success: "
							+ (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
					updateNotification();
					// start runs under the holder's lock; playerRunning turns on only here, which
					// enables the MediaController calls.
					if (!currentPlayer.getPlayer().isPlaying()) {
						synchronized (currentPlayer) {
							acquireWifiLock();
							currentPlayer.getPlayer().start();
							playerRunning = true;
						}
						updatePlaybackUi();
					}
					notifyPlayerIfRunning();
				} else {
					throw new IllegalStateException(
							"currentPlayer is prepared for the wrong file. filePlaying:" + filePlaying
									+ " playerFileIndex:" + playerIndex + " currentPlayer:"
									+ currentPlayer);
				}
			} else if (nextPlayer != null && mp == nextPlayer.getPlayer()) {
				String message = "onPrepared() for next MediaPlayer. nextPlayer " + nextPlayer;
				// A ready prefetch is kept but not started; only its timeout thread is stopped,
				// and preparePlayer promotes it later.
				stopPlayerThread(nextPlayer);
			} else {
				// A media player that becomes ready but is neither current nor next, e.g. one
				// replaced during preparation, is released at once.
				String message = "onPrepared for other Mediaplayer. mp:" + mp + " currentPlayer:"
						+ currentPlayer;
				((StreamingMediaPlayer) mp).release();
			}
		} else {
			// After release every media player that reports ready is released instead of started.
			String message = "onPrepared for Mediaplayer, but MusicService is already released. mp:" + mp;
			((StreamingMediaPlayer) mp).release();
		}
		String message = "onPrepared() DONE MediaPlayer mp " + mp.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public void pause() {
		// The Wi-Fi lock is dropped while paused; start acquires it again.
		if (playerRunning && currentPlayer.getPlayer() != null
				&& currentPlayer.getPlayer().isPlaying()) {
			synchronized (currentPlayer) {
				String message = "pausing currentPlayer " + currentPlayer;
				releaseWifiLock();
				currentPlayer.getPlayer().pause();
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Folders load on a new thread; preparing is set first so that isPreparing reports true as
	 * soon as this returns.
	 */
	public final void startStreaming(ItemKey ps, ItemKey fileToPlay, boolean streaming) {
		preparing = true;
		Runnable runnable = new FolderPlaybackRunnable(this, ps, fileToPlay, streaming);
		new Thread(runnable, "MusicPlayer prepare Streaming").start();
	}

	/**
	 * @param fileIndex
	 */
	public synchronized final void playTrack(int fileIndex) {
		// Indexes past the end are ignored; e.g. with 4 tracks, 4 does nothing and 3 plays the
		// last track.
		if (fileIndex < playlist.size()) {
			playerRunning = false;
			stopPlayerThread(currentPlayer);
			this.filePlaying = fileIndex;
			preparePlayer();
		}
	}

	/**
	 * Uses the already prepared or preparing nextPlayer if it holds the track to play, otherwise
	 * releases both players and starts a new one.
	 */
	private void preparePlayer() {
		// Promotion needs nextPlayer to hold exactly filePlaying and to be prepared or preparing;
		// e.g. after playNext moves from track 2 to 3, a nextPlayer built for 3 qualifies.
		if (nextPlayer != null && nextPlayer.getPlayer() != null
				&& nextPlayer.getIndex() == filePlaying
				&& (nextPlayer.getPlayer().isPrepared() || nextPlayer.getPlayer().isPreparing())) {
			String message = "using nextPlayer to play index " + filePlaying + " nextPlayer:" + nextPlayer;
			// Both holder locks are held so no control call sees the swap half done; the old
			// current holder is released before currentPlayer points at the promoted one.
			synchronized (nextPlayer) {
				synchronized (currentPlayer) {
					nextPlayer.activate();
					currentPlayer.release();
					currentPlayer = nextPlayer;
					nextPlayer = null;
				}
			}
			// A prefetch that was already prepared had its callback consumed by the nextPlayer
			// branch of onPrepared, so it is started here; a still-preparing one starts through
			// the normal callback.
			if (currentPlayer.getPlayer().isPrepared()) {
				onPrepared(currentPlayer.getPlayer());
			}
		} else {
			if (currentPlayer != null) {
				currentPlayer.release();
			}
			if (nextPlayer != null) {
				nextPlayer.release();
				nextPlayer = null;
			}
			// A fresh current holder always serves from 9868 and is created with true, where
			// prefetch holders get false; streaming starts on a daemon thread.
			currentPlayer = new FileStreamServer(9868,
					filePlaying, true);
			startStreamingThread(currentPlayer);
		}
	}

	/**
	 * At the first track this restarts the current one with seekTo(0) instead of changing tracks.
	 */
	public synchronized final void playPrevious() {
		String message = "previous() filePlaying (before decrement): " + filePlaying;
		stopPlayerThread(currentPlayer);
		if (hasPrevious()) {
			playerRunning = false;
			filePlaying--;
			if (filePlaying < playlist.size()) {
				preparePlayer();
			}
		} else {
			seekTo(0);
		}
	}

	/**
	 * @param lastError
	 *            the lastError to set
	 */
	void release(String lastError) {
		String message = "releasing resources for the MusicService. Message: " + lastError;
		// released is set first so onPrepared releases any player that becomes ready during
		// teardown; lastError is kept for an activity that attaches later.
		this.released = true;
		this.lastError = lastError;
		if (currentPlayer != null) {
			currentPlayer.release();
		}
		if (nextPlayer != null) {
			nextPlayer.release();
		}
		playerRunning = false;
		// The message goes to the attached activity, which is then detached.
		clearPlayerActivity(lastError);
		stopForeground(true);
		notification = null;
		if (nextReceiver != null) {
			try {
				// Unregistering an unknown receiver throws IllegalArgumentException; ignoring it
				// and nulling the field lets release run more than once.
				unregisterReceiver(nextReceiver);
			} catch (IllegalArgumentException e) {
			}
			nextReceiver = null;
		}
		if (previousReceiver != null) {
			try {
				unregisterReceiver(previousReceiver);
			} catch (IllegalArgumentException e) {
			}
			previousReceiver = null;
		}
		if (pauseReceiver != null) {
			try {
				unregisterReceiver(pauseReceiver);
			} catch (IllegalArgumentException e) {
			}
			pauseReceiver = null;
		}
		if (playPauseReceiver != null) {
			try {
				unregisterReceiver(playPauseReceiver);
			} catch (IllegalArgumentException e) {
			}
			playPauseReceiver = null;
		}
		if (playReceiver != null) {
			try {
				unregisterReceiver(playReceiver);
			} catch (IllegalArgumentException e) {
			}
			playReceiver = null;
		}
		if (stopReceiver != null) {
			try {
				unregisterReceiver(stopReceiver);
			} catch (IllegalArgumentException e) {
			}
			stopReceiver = null;
		}
		// The listener is not nulled, so a later session reuses it.
		if (audioFocusListener != null) {
			audioManager.abandonAudioFocus(audioFocusListener);
		}
		if (mediaButtonReceiver != null) {
			audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
			mediaButtonReceiver = null;
		}
		releaseWifiLock();
		setWakeLock(false);
		// Ends the started state that onBind began.
		stopSelf();
	}

	/** Stops the threads and file servers of both players before another folder starts. */
	void stopPreviousStream() {
		stopPlayerThread(currentPlayer);
		stopPlayerThread(nextPlayer);
		releaseFileServer(currentPlayer);
		releaseFileServer(nextPlayer);
	}

	/** Forgets the error and the release of the last run, so a new folder can play. */
	void clearPlayerState() {
		released = false;
		lastError = null;
		playerRunning = false;
	}

	/** No track is selected any more; the caller empties the playlist itself. */
	void clearPlaylist() {
		filePlaying = -1;
	}

	/** Drops both (already stopped) players and leaves the paused state. */
	void resetPlaybackState() {
		currentPlayer = null;
		nextPlayer = null;
		paused = false;
		bufferPercent = 0;
	}

	/** A stream is about to be served: its buffer starts empty and no error is pending. */
	void resetStreamState() {
		bufferPercent = 0;
		lastError = null;
	}

	/**
	 * Stops the holder's timeout thread and waits for it; a null holder or thread is ignored.
	 */
	static void stopPlayerThread(FileStreamServer player) {
		if (player != null) {
			stopThread(player.getThread());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void seekTo(int pos) {
		if (playerRunning && currentPlayer.getPlayer() != null) {
			synchronized (currentPlayer) {
				currentPlayer.getPlayer().seekTo(pos);
			}
		}
	}

	/**
	 * @param streamingActivity
	 *            the playerActivity to set
	 */
	public final void setPlayerActivity(BgAudioPlayerActivity streamingActivity) {
		// Once released, a non-null activity is not stored, and any activity still attached gets
		// lastError and is detached; passing null always detaches.
		if (released && streamingActivity != null) {
			clearPlayerActivity(lastError);
		} else {
			this.playerActivity = streamingActivity;
			refreshPlayerActivity();
			notifyPlayerIfRunning();
		}
	}

	/**
	 * @param lanladexService
	 *            the lanladexService to set
	 */
	public final void setLanladexService(LanladexService lanladexService) {
		// Without a connected device cache the service releases itself with a no-connection error,
		// which is kept as lastError.
		this.lanladexService = lanladexService;
		if (lanladexService.getDeviceCache() == null
				|| !lanladexService.getDeviceCache().isConnected()) {
			String message = "Can't get file stream. Lanladex has no connection. lanladexService.getDiscoveryService():"
					+ lanladexService.getDeviceCache()
					+ " isConnected:"
					+ (lanladexService.getDeviceCache() != null ? lanladexService
							.getDeviceCache().isConnected() : "N/A");
			Log.w("lanladex.streaming.MusicService", message);
			release(getString(R.string.error_streaming_no_connection));
		}
	}

	final void updateNotification() {
		// The title is the track name without its last extension, e.g. "01 Intro.mp3" gives "01
		// Intro"; with no valid track it stays empty.
		String name = "";
		if (filePlaying != -1 && filePlaying < playlist.size()) {
			DownloadableTorrent download = playlist.get(filePlaying);
			name = download.getName();
			int lastIndexOf = name.lastIndexOf(".");
			if (lastIndexOf != -1) {
				name = name.substring(0, lastIndexOf);
			}
		}
		// The first call builds the view, wires next, play-pause and stop to the broadcasts that
		// onBind's receivers listen for, and goes foreground; later calls only change the title
		// and reissue the same notification.
		if (notification == null) {
			Intent nowPlayingIntent = new Intent(this, BgAudioPlayerActivity.class);
			PendingIntent launchNowPlaying = PendingIntent.getActivity(this, 0, nowPlayingIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notificationViews = new RemoteViews(getPackageName(), R.layout.notification);
			notificationViews.setTextViewText(R.id.MusicNotification_songname, name);
			Intent nextCommandIntent = new Intent("lanladex.MusicService.next");
			PendingIntent nextCommandPendingIntent = PendingIntent.getBroadcast(this, 0,
					nextCommandIntent, 0);
			notificationViews.setOnClickPendingIntent(R.id.MusicNotification_next,
					nextCommandPendingIntent);

			Intent playPauseCommandIntent = new Intent("lanladex.MusicService.playpause");
			PendingIntent playPauseCommandPendingIntent = PendingIntent.getBroadcast(this, 0,
					playPauseCommandIntent, 0);
			notificationViews.setOnClickPendingIntent(R.id.MusicNotification_pauseplay,
					playPauseCommandPendingIntent);

			Intent stopIntent = new Intent("lanladex.MusicService.stop");
			PendingIntent stopIntentPI = PendingIntent.getBroadcast(this, 0, stopIntent, 0);
			notificationViews.setOnClickPendingIntent(R.id.MusicNotification_stop,
					stopIntentPI);
			notification = new Notification(R.drawable.icon, name, System.currentTimeMillis());
			notification.setLatestEventInfo(this,
					getString(R.string.notification_musicplayer_title), name, launchNowPlaying);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.contentView = notificationViews;
			// Integer.MAX_VALUE is the notification id that the notify calls here and in
			// updatePlaybackUi reuse.
			startForeground(Integer.MAX_VALUE, notification);
		} else {
			notificationViews.setTextViewText(R.id.MusicNotification_songname, name);
			notificationManager.notify(Integer.MAX_VALUE, notification);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void start() {
		// Resumes only a running, prepared current player, clearing paused and reacquiring the
		// Wi-Fi lock that pause released.
		if (playerRunning && currentPlayer.getPlayer() != null
				&& currentPlayer.getPlayer().isPrepared()) {
			paused = false;
			synchronized (currentPlayer) {
				String message = "starting currentPlayer " + currentPlayer;
				acquireWifiLock();
				currentPlayer.getPlayer().setVolume(1, 1);
				currentPlayer.getPlayer().start();
			}
			updatePlaybackUi();
		}
	}

	/**
	 * A daemon thread, so it does not keep the JVM alive on its own.
	 */
	final void startStreamingThread(FileStreamServer player) {
		StartStreamingRunnable streamer = new StartStreamingRunnable(this, player);
		Thread initThread = new Thread(streamer, "MusicPlayer Streaming");
		initThread.setDaemon(true);
		initThread.start();
	}

	public final void shutdown() {
		release(null);
	}

	/**
	 * Interrupts the thread and waits for it with no timeout; if the caller is interrupted during
	 * the join, the exception is swallowed and the wait is abandoned.
	 */
	private static void stopThread(Thread thread) {
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Update Notification and player activity gui
	 */
	private void updatePlaybackUi() {
		// The button icon follows isPlaying, which stays false while playerRunning is unset.
		if (notification != null) {
			if (isPlaying()) {
				if (notificationViews != null) {
					notificationViews.setImageViewResource(R.id.MusicNotification_pauseplay,
							R.drawable.control_pause);
				}
			} else {
				if (notificationViews != null) {
					notificationViews.setImageViewResource(R.id.MusicNotification_pauseplay,
							R.drawable.control_play);
				}
			}
			notificationManager.notify(Integer.MAX_VALUE, notification);
		}
		if (playerActivity != null) {
			playerActivity.showControls();
		}
	}

	protected final boolean isPreparing() {
		return preparing;
	}

	public static boolean isServiceRunning() {
		return serviceRunning;
	}
}
