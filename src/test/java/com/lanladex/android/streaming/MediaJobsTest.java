package com.lanladex.android.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.io.RemoteNode;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;
import com.lanladex.android.activity.AndroidPreferences;
import com.lanladex.android.activity.FragmentedListActivity;
import com.lanladex.android.activity.SlideshowActivity;
import com.lanladex.android.activity.TransferSteps;
import com.lanladex.android.view.ItemInfo;
import com.lanladex.android.view.LanladexFullScreenView;

/**
 * The media jobs, from the app's start as a new user would: two images and two audio files are
 * uploaded through the files screen's upload (the device's file manager answers the picker), then
 * viewed, shown as a slideshow, streamed and played as background music, which the system's audio
 * focus and media keys move.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest extends AppDriver.Started {

	private MusicService musicService;
	private TransferSteps steps;
	private final byte[] firstSong = bytes(3000);
	private final byte[] secondSong = bytes(5000);

	@Before
	public void uploadFourFiles() throws Exception {
		System.setProperty("lanladex.stream.address", app.server.getAddress());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// the device has a file manager, a picture viewer and a music player
		AppDriver.install("files", Intent.ACTION_GET_CONTENT, "file/*");
		AppDriver.install("pictures", Intent.ACTION_VIEW, "image/*");
		AppDriver.install("music", Intent.ACTION_VIEW, "audio/*");
		// the system binds the music service for whoever asks
		Intent music = new Intent(RuntimeEnvironment.getApplication(), MusicService.class);
		musicService = Robolectric.buildService(MusicService.class, music).create().get();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(music,
				new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class), musicService.onBind(music));
		assertNull(app.createAccount("mediafan", "mediafan@example.org", "Correct horse 1"));
		app.signInToDashboard("mediafan", "Correct horse 1");
		app.openMyFiles();
		newFolder("Files");
		open("Files");
		steps = new TransferSteps(app);
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		steps.upload(picture(new File(dir, "a.png"), Color.RED));
		steps.upload(picture(new File(dir, "b.png"), Color.BLUE));
		steps.upload(write(new File(dir, "a.mp3"), firstSong));
		steps.upload(write(new File(dir, "b.mp3"), secondSong));
		steps.awaitListed((FragmentedListActivity) app.screen(), java.util.Arrays.asList("a.png", "b.png", "a.mp3", "b.mp3"));
		for (String name : new String[] { "a.png", "b.png", "a.mp3", "b.mp3" }) {
			await(() -> row(name) >= 0);
		}
	}

	@After
	public void stop() throws Exception {
		musicService.shutdown();
		System.clearProperty("lanladex.stream.address");
	}

	@Test
	public void viewAnImageAndPageToTheNext() throws Exception {
		tapRow("a.png");
		assertNull(app.await(SlideshowActivity.class));
		Gallery gallery = gallery();
		await(() -> color(gallery) == Color.RED);
		assertEquals("a.png", app.screen().getTitle().toString());
		page(gallery, KeyEvent.KEYCODE_DPAD_RIGHT);
		await(() -> color(gallery) == Color.BLUE);
		assertEquals("b.png", app.screen().getTitle().toString());
	}

	@Test
	public void aClosedSlideshowNoLongerListensToItsFolder() throws Exception {
		tapRow("a.png");
		assertNull(app.await(SlideshowActivity.class));
		RemoteNode folder = (RemoteNode) app.service().getStorageBackend()
				.lookupBytes(app.screen().getIntent().getByteArrayExtra("extra.parentUniqueKey"));
		app.screen().onBackPressed();
		app.await(FragmentedListActivity.class);
		List<Object> listeners = new ArrayList<>();
		folder.getNative().getListeners().dispatch(listeners::add);
		assertFalse(listeners.toString(), listeners.stream().anyMatch(l -> l.getClass().getSimpleName().startsWith("Slideshow")));
	}

	@Test
	public void slideshowMovesThroughBothImages() throws Exception {
		tapRow("b.png");
		assertNull(app.await(SlideshowActivity.class));
		Gallery gallery = gallery();
		await(() -> gallery.getCount() == 2 && color(gallery) == Color.BLUE);
		page(gallery, KeyEvent.KEYCODE_DPAD_LEFT);
		await(() -> color(gallery) == Color.RED && "a.png".equals(app.screen().getTitle().toString()));
		page(gallery, KeyEvent.KEYCODE_DPAD_RIGHT);
		await(() -> color(gallery) == Color.BLUE && "b.png".equals(app.screen().getTitle().toString()));
	}

	@Test
	public void streamedSongServesItsBytesAndSeeksByRange() throws Exception {
		MusicService music = play("a.mp3");
		String address = "http://" + app.server.getAddress() + ":9868";
		assertEquals(DataSource.toDataSource(address), Shadows.shadowOf(music.currentPlayer.getPlayer()).getDataSource());
		assertArrayEquals(firstSong, get(address, null));
		assertArrayEquals(Arrays.copyOfRange(firstSong, 1234, firstSong.length), get(address, "bytes=1234-"));
		music.seekTo(30000);
		await(() -> music.getCurrentPosition() >= 30000);
	}

	@Test
	public void musicPlaysTheFolderWithNextPreviousPauseStop() throws Exception {
		MusicService music = play("a.mp3");
		assertEquals(2, music.getTrackCount());
		app.tap(R.id.MediaController_next);
		await(() -> music.getFilePlaying() == 1 && music.isPlaying());
		assertArrayEquals(secondSong, get("http://" + app.server.getAddress() + ":9868", null));
		app.tap(R.id.MediaController_prev);
		await(() -> music.getFilePlaying() == 0 && music.isPlaying());
		app.tap(R.id.MediaController_pause);
		assertFalse(music.isPlaying());
		app.tap(R.id.MediaController_pause);
		assertTrue(music.isPlaying());
		// the notification's stop
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("lanladex.MusicService.stop"));
		app.await(FragmentedListActivity.class);
		assertTrue(music.isReleased());
		assertFalse(music.isPlaying());
	}

	@Test
	public void playingAFolderWithSubfoldersTakesTheSubfoldersSongs() throws Exception {
		// settings: "Play subfolders", the last choice
		Shadows.shadowOf(app.screen()).clickMenuItem(R.id.menu_settings);
		app.await(AndroidPreferences.class);
		PreferenceActivity settings = (PreferenceActivity) app.screen();
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof Preference && "setting_recursiveplay".equals(((Preference) rows.getItem(i)).getKey())) {
				settings.getListView().performItemClick(null, i, i);
			}
		}
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.performItemClick(null, choices.getCount() - 1, choices.getCount() - 1);
		settings.onBackPressed();
		app.await(FragmentedListActivity.class);
		// "Album" holds c.mp3 and the folder "Disc", which holds d.mp3
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		newFolder("Album");
		open("Album");
		steps.upload(write(new File(dir, "c.mp3"), bytes(4000)));
		await(() -> row("c.mp3") >= 0);
		newFolder("Disc");
		open("Disc");
		steps.upload(write(new File(dir, "d.mp3"), bytes(2000)));
		await(() -> row("d.mp3") >= 0);
		for (int i = 0; i < 2; i++) {
			app.screen().onBackPressed();
			app.await(FragmentedListActivity.class);
		}
		await(() -> row("Album") >= 0);
		steps.contextMenu(list(), row("Album"), R.string.menu_list_play_folder);
		assertNull(app.await(BgAudioPlayerActivity.class));
		MusicService music = ((BgAudioPlayerActivity) app.screen()).musicService;
		await(() -> music.isPlaying());
		assertEquals(2, music.getTrackCount());
		assertEquals("c.mp3", music.getTrack(0).getName());
		assertEquals("d.mp3", music.getTrack(1).getName());
	}

	@Test
	public void focusLossPausesAndMediaKeysMoveThePlayer() throws Exception {
		MusicService music = play("a.mp3");
		// another app takes the audio focus, then gives it back
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = Shadows.shadowOf(audio).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(music.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(music.isPlaying());
		// the headset's "next" key, then the headphones are unplugged
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_NEXT)));
		}
		await(() -> music.getFilePlaying() == 1 && music.isPlaying());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		await(() -> !music.isPlaying());
	}

	/** Taps a song in the list; the music service starts on its folder and the player screen opens. */
	private MusicService play(String song) throws Exception {
		tapRow(song);
		assertNull(app.await(BgAudioPlayerActivity.class));
		BgAudioPlayerActivity player = (BgAudioPlayerActivity) app.screen();
		await(() -> player.musicService != null && player.musicService.isPlaying());
		return player.musicService;
	}

	/** "New folder", the name typed, OK; the list shows it. */
	private void newFolder(String name) throws Exception {
		app.newFolder(name);
		await(() -> row(name) >= 0);
	}

	/** Taps a folder's row; its list opens. */
	private void open(String folder) throws Exception {
		Activity shown = app.screen();
		tapRow(folder);
		await(() -> app.screen() != shown && app.screen() instanceof FragmentedListActivity);
	}

	private ListView list() {
		return (ListView) app.screen().findViewById(android.R.id.list);
	}

	private int row(String title) {
		ListView list = list();
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			Object entry = list.getAdapter().getItem(i);
			if (entry instanceof ItemInfo && title.equals(((ItemInfo) entry).getTitle())) {
				return i;
			}
		}
		return -1;
	}

	private void tapRow(String title) throws Exception {
		await(() -> row(title) >= 0);
		int i = row(title);
		list().performItemClick(list().getChildAt(i), i, list().getAdapter().getItemId(i));
	}

	private Gallery gallery() {
		return (Gallery) ((android.view.ViewGroup) app.screen().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A swipe's effect without the scroll animation, which a paused clock would never finish. */
	private void page(Gallery gallery, int key) {
		gallery.setAnimationDuration(0);
		gallery.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
	}

	/** The colour the selected full-screen view shows, 0 while it shows none. */
	public static int color(Gallery gallery) {
		LanladexFullScreenView view = (LanladexFullScreenView) gallery.getSelectedView();
		ImageView image = view == null ? null : view.findViewById(R.id.full_screen_image);
		if (image == null || !(image.getDrawable() instanceof BitmapDrawable) || image.getVisibility() != ImageView.VISIBLE) {
			return 0;
		}
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static File picture(File file, int color) throws IOException {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static File write(File file, byte[] data) throws IOException {
		Files.write(file.toPath(), data);
		return file;
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		new java.util.Random(n).nextBytes(b);
		return b;
	}

	/** Reads the address as the media player would, with an optional Range header. */
	private static byte[] get(String address, String range) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		assertEquals(range == null ? 200 : 206, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/** Lets the app's threads and the main looper work until the condition holds (a minute at most). */
	private void await(BooleanSupplier condition) throws Exception {
		assertTrue(app.idleUntil(() -> {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		}, 60_000));
	}
}
